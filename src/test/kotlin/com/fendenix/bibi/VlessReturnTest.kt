package com.fendenix.bibi

import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock
import stubs.ShadowXrayNative

class VlessReturnTest : TunnelTest() {
  private fun active() = JSONObject(BibiActiveMethod.read(app)!!)

  /** VLESS fails at start, so the plan runs its AmneziaWG fallback. */
  @Before
  fun fallBack() {
    ShadowXrayNative.reachable = false
    val plan = JSONObject(config("vless-reality")).put("methods", JSONArray(listOf("vless-reality", "amneziawg").map {
      JSONObject().put("id", it).put("config", JSONObject(config(it)))
    }))
    assertEquals(null, start(plan.toString()).code)
    assertEquals(1, active().getInt("index"))
  }

  private fun probeAfter(delay: Duration, note: String) {
    ShadowSystemClock.advanceBy(delay)
    until { BibiTunnelState.diagnosticNotes.count { note in it } == 1 }
  }

  @Test
  fun twoProbesThatPassTakeThePlanBackToVless() {
    ShadowXrayNative.reachable = true
    probeAfter(Duration.ofMillis(BibiVlessReturn.STEPS_MS[0]), "проба прошла")
    ShadowSystemClock.advanceBy(Duration.ofMillis(BibiVlessReturn.CONFIRM_AFTER_MS))
    until { ShadowXrayNative.engines.size == 1 && BibiTunnelState.status == BibiTunnelStatus.UP }
    assertEquals(0, active().getInt("index"))
    assertEquals("vless_return", active().getString("reason"))
  }

  @Test
  fun aFailedProbeKeepsTheFallback() {
    probeAfter(Duration.ofMillis(BibiVlessReturn.STEPS_MS[0]), "проба не прошла")
    assertEquals(1, active().getInt("index"))
    assertEquals(BibiTunnelStatus.UP, BibiTunnelState.status)
  }
}
