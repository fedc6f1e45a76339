/*
 * Checks method plans. A plan repeats the first method's config at its root and lists every method
 * with an id and a config in a methods array, tried in order. BibiActiveMethod.read returns JSON
 * naming the running method's id, its index and the reason it was chosen. Xray reachability and
 * AmneziaWG handshakes are switched on the shadows to force fallbacks and returns.
 */
package com.fendenix.bibi

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.ShadowAwgNative
import stubs.ShadowXrayNative

class MethodPlanTest : TunnelTest() {
  /** A plan of the example configs named, the first one at the root. */
  private fun plan(vararg names: String): String = JSONObject(config(names[0]))
    .put("methods", JSONArray(names.map { JSONObject().put("id", it).put("config", JSONObject(config(it))) }))
    .toString()

  private fun active() = JSONObject(BibiActiveMethod.read(app)!!)

  @Test
  fun aMethodThatNeverComesUpGivesWayToTheNext() {
    ShadowXrayNative.reachable = false
    assertEquals(null, start(plan("vless-reality", "amneziawg")).code)
    assertEquals("up", call(tunnel::status).value)
    assertEquals("amneziawg", active().getString("methodId"))
    // The fallback is the second entry, index 1.
    assertEquals(1, active().getInt("index"))
  }

  @Test
  fun aNetworkChangeTakesTheFallbackBackToTheMainMethod() {
    ShadowXrayNative.reachable = false
    start(plan("vless-reality", "amneziawg"))
    ShadowXrayNative.reachable = true
    joinWifi(1, "home")
    // The network switch retries the main method, which replaces the AmneziaWG tunnel.
    joinWifi(2, "cafe")
    until { ShadowXrayNative.engines.size == 1 && BibiTunnelState.status == BibiTunnelStatus.UP }
    assertEquals(0, active().getInt("index"))
    assertEquals("network", active().getString("reason"))
    assertEquals(0, ShadowAwgNative.tunnels.size)
  }

  @Test
  fun aPlanWhoseEveryMethodFailsRejectsWithTheLastCode() {
    ShadowXrayNative.reachable = false
    ShadowAwgNative.handshakes = false
    // The code of the last method tried is what start rejects with.
    assertEquals("handshake_timeout", start(plan("vless-reality", "amneziawg")).code)
  }

  @Test
  fun aNewStartKeepsTheRunningMethod() {
    ShadowXrayNative.reachable = false
    start(plan("vless-reality", "amneziawg"))
    ShadowXrayNative.reachable = true
    assertEquals(null, start(plan("vless-reality", "amneziawg")).code)
    assertEquals(1, active().getInt("index"))
    // Starting the same plan while a fallback runs keeps the fallback, even though the main method
    // is reachable again, and records keep as the reason.
    assertEquals("keep", active().getString("reason"))
  }
}
