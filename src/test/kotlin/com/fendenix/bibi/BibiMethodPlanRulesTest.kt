/*
 * Tests how BibiMethodPlan.parse turns a JSON tunnel config into an ordered list of methods, with
 * an active index, a switch delay and kill-switch settings. It also tests how a new plan relates
 * to the method already running. cfg builds a minimal valid config and plan wraps methods inside
 * one, so each test changes one field at a time.
 */
package com.fendenix.bibi

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class BibiMethodPlanRulesTest {
  private fun cfg(host: String = "a.example", key: String = "k1") = JSONObject()
    .put("protocol", "vless-reality")
    .put("endpoint", JSONObject().put("host", host).put("port", 443))
    .put("tunnel", JSONObject().put("dns", JSONArray().put("1.1.1.1")))
    .put("credentials", JSONObject().put("uuid", key))

  private fun method(id: String?, config: JSONObject = cfg()) = JSONObject().put("id", id).put("config", config)

  /** A valid root config carrying [methods]. */
  private fun plan(vararg methods: Any) = cfg().put("methods", JSONArray(methods.toList()))

  private fun parse(json: JSONObject) = BibiMethodPlan.parse(json.toString())

  /**
   * Every refusal must be a BibiTunnelException with the code bad_config. The message is returned
   * so tests can check its wording.
   */
  private fun refused(json: JSONObject): String {
    val e = assertThrows(BibiTunnelException::class.java) { parse(json) }
    assertEquals("bad_config", e.code)
    return e.message!!
  }

  @Test
  fun aConfigWithoutMethodsIsAOneMethodPlanWithIdZero() {
    for (json in listOf(cfg(), plan())) {
      val p = parse(json)
      assertEquals(listOf("0"), p.methods.map { it.id })
      assertEquals(0, p.activeIndex)
      assertEquals(BibiMethodWatchdog.DEFAULT_SWITCH_AFTER_MS, p.switchAfterMs)
    }
    // The watchdog delay goes through the 5..120 s clamp.
    assertEquals(5_000L, parse(cfg().put("watchdog", JSONObject().put("switchAfterMs", 1_000))).switchAfterMs)
  }

  @Test
  fun methodsWithoutAnIdTakeTheirPositionAndTheActiveIndexIsClamped() {
    val three = plan(method("main"), method(null), method(""))
    // A missing or empty id takes the method's position, so the second and third methods become
    // "1" and "2".
    assertEquals(listOf("main", "1", "2"), parse(three).methods.map { it.id })
    // put overwrites activeIndex on the same object. An index of 7 is clamped to the last index,
    // 2, and -1 is clamped to 0.
    assertEquals(2, parse(three.put("activeIndex", 7)).activeIndex)
    assertEquals(0, parse(three.put("activeIndex", -1)).activeIndex)
  }

  @Test
  fun aBadMethodEntryOrABadRootIsRefusedAsBadConfig() {
    // The message points at the bad entry's index: the plain string at index 1, and the entry
    // without a config at index 0.
    assertTrue(refused(plan(method("a"), "vless")).contains("methods[1]"))
    assertTrue(refused(plan(JSONObject().put("id", "a"))).contains("methods[0]"))
    refused(plan(method("a", cfg().put("protocol", "ftp"))))
    // The root must be a valid config even when methods[] carries the real ones.
    refused(plan(method("a")).apply { remove("endpoint") })
  }

  @Test
  fun theKillSwitchNeedsABooleanTrueAndItsHoldCapANumberFrom15sTo30min() {
    assertTrue(parse(cfg().put("killSwitch", true)).killSwitch)
    // Only a JSON boolean true turns the kill switch on. The string "true" leaves it off.
    assertFalse(parse(cfg().put("killSwitch", "true")).killSwitch)
    assertEquals(120_000L, parse(cfg().put("killSwitchHoldCapMs", 120_000)).killSwitchHoldCapMs)
    assertEquals(60_000L, parse(cfg().put("killSwitchHoldCapMs", "120000")).killSwitchHoldCapMs)
    assertEquals(15_000L, BibiMethodPlan.killSwitchHoldCap(15_000))
    assertEquals(1_800_000L, BibiMethodPlan.killSwitchHoldCap(1_800_000L))
    // Values outside 15,000..1,800,000 and a missing value fall back to 60,000 instead of being
    // clamped. A string such as "120000" also gets 60,000.
    for (raw in listOf(14_999, 1_800_001L, null)) assertEquals(60_000L, BibiMethodPlan.killSwitchHoldCap(raw))
  }

  @Test
  fun keepIndexFindsTheSameMethodOnlyBySameIdEndpointAndCredentials() {
    val next = parse(plan(method("a", cfg("a.example")), method("b", cfg("b.example"))))
    fun current(id: String, config: JSONObject) = BibiMethodPlan.Method(id, BibiTunnelConfig.parse(config.toString()))
    // Only b, with the same id, host and credentials, maps to index 1. Changing any one of these,
    // or having no current method, gives null.
    assertEquals(1, BibiMethodPlan.keepIndex(next, current("b", cfg("b.example"))))
    assertNull(BibiMethodPlan.keepIndex(next, current("b", cfg("c.example"))))
    assertNull(BibiMethodPlan.keepIndex(next, current("b", cfg("b.example", key = "k2"))))
    assertNull(BibiMethodPlan.keepIndex(next, current("x", cfg("b.example"))))
    assertNull(BibiMethodPlan.keepIndex(next, null))
  }

  @Test
  fun aNetworkChangeRestartsThePreferredOrFirstMethodUnlessAlreadyRunning() {
    assertNull(parse(cfg()).restartAfterNetworkChange(0, preferred = 0))
    val three = parse(plan(method("a"), method("b"), method("c")))
    // With no preferred index given, a plan running method 2 restarts method 0. Null means the
    // wanted method is already running.
    assertEquals(0, three.restartAfterNetworkChange(2))
    assertNull(three.restartAfterNetworkChange(0))
    assertEquals(1, three.restartAfterNetworkChange(0, preferred = 1))
    assertNull(three.restartAfterNetworkChange(1, preferred = 1))
    // A preferred index past the end falls back to method 0.
    assertEquals(0, three.restartAfterNetworkChange(2, preferred = 7))
  }
}
