/*
 * Pins the validation rules of BibiTunnelConfig.parse, which turns a JSON string into a config or
 * throws BibiTunnelException. On refusal the code is bad_config and the message names the
 * offending field. awg builds one valid AmneziaWG config, and each test changes a single field, so
 * every refusal traces back to that change. Bounds are tried on both sides: port 1 to 65535, MTU
 * 576 to 1500 with 1280 by default, and a connect budget of 3000 to 60000 ms. A budget outside
 * that range becomes null instead of refusing the config.
 */
package com.fendenix.bibi

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class BibiTunnelConfigTest {
  /** A valid AmneziaWG config; each test breaks one part of it. */
  private fun awg(tunnel: JSONObject.() -> Unit = {}) = JSONObject()
    .put("protocol", "amneziawg")
    .put("endpoint", JSONObject().put("host", "vpn.example").put("port", 51820))
    .put("tunnel", JSONObject().put("address", "10.8.0.2/32").put("dns", JSONArray().put("1.1.1.1")).apply(tunnel))
    .put("credentials", JSONObject().put("privateKey", "secret"))

  /**
   * Replaces the whole endpoint with the same host, so only the port varies. org.json's put with
   * null removes the key, which makes the null case a missing port.
   */
  private fun endpoint(port: Any?) = awg().put("endpoint", JSONObject().put("host", "vpn.example").put("port", port))

  /** Expects a bad_config refusal and returns its reason. */
  private fun refused(json: Any): String {
    val e = assertThrows(BibiTunnelException::class.java) { BibiTunnelConfig.parse(json.toString()) }
    assertEquals("bad_config", e.code)
    return e.message!!
  }

  @Test
  fun brokenJsonIsRefusedWithoutQuotingTheInput() {
    // The reason must not echo text it failed to parse, so nothing from the broken input appears
    // in the message.
    assertFalse(refused("{\"protocol\": \"amneziawg\", secret-token").contains("secret-token"))
    // Valid JSON that is not an object is refused too.
    refused("[1, 2]")
  }

  @Test
  fun onlyTheTwoKnownProtocolsSpelledExactlyAreAccepted() {
    assertTrue(refused(awg().put("protocol", "")).contains("protocol"))
    // Checked before the endpoint, so the protocol is what the reason names.
    assertTrue(refused(JSONObject().put("protocol", "AmneziaWG")).contains("protocol"))
    // A protocol outside amneziawg and vless-reality is refused even when the rest of the config
    // is valid.
    refused(awg().put("protocol", "wireguard"))
  }

  @Test
  fun theEndpointNeedsAHostAndAPortFromOneTo65535() {
    assertTrue(refused(awg().put("endpoint", "vpn.example")).contains("endpoint"))
    assertTrue(refused(awg().put("endpoint", JSONObject().put("port", 443))).contains("endpoint.host"))
    // 0 and 65536 are each one step past a bound. A non-numeric string and a missing port are
    // refused the same way.
    for (port in listOf(0, 65_536, "abc", null)) assertTrue(refused(endpoint(port)).contains("endpoint.port"))
    assertEquals(1, BibiTunnelConfig.parse(endpoint(1).toString()).port)
    assertEquals(65_535, BibiTunnelConfig.parse(endpoint(65_535).toString()).port)
  }

  @Test
  fun amneziaNeedsACidrAddressButVlessNeedsNoAddress() {
    assertTrue(refused(awg { remove("address") }).contains("tunnel.address"))
    // An address without a prefix length is refused with a reason that mentions CIDR.
    assertTrue(refused(awg { put("address", "10.8.0.2") }).contains("CIDR"))
    val vless = awg { remove("address") }.put("protocol", "vless-reality")
    // For vless-reality a missing address parses to an empty string instead of a refusal.
    assertEquals("", BibiTunnelConfig.parse(vless.toString()).address)
  }

  @Test
  fun theMtuMustLieIn576To1500AndDefaultsTo1280() {
    assertEquals(1280, BibiTunnelConfig.parse(awg().toString()).mtu)
    assertEquals(576, BibiTunnelConfig.parse(awg { put("mtu", 576) }.toString()).mtu)
    assertEquals(1500, BibiTunnelConfig.parse(awg { put("mtu", 1500) }.toString()).mtu)
    assertTrue(refused(awg { put("mtu", 575) }).contains("tunnel.mtu"))
    assertTrue(refused(awg { put("mtu", 1501) }).contains("tunnel.mtu"))
  }

  @Test
  fun aConfigWithoutDnsOrCredentialsIsRefused() {
    assertTrue(refused(awg { remove("dns") }).contains("tunnel.dns"))
    // Empty entries do not count as DNS.
    assertTrue(refused(awg { put("dns", JSONArray().put("")) }).contains("tunnel.dns"))
    // Blank entries are filtered out and the remaining servers keep their order.
    assertEquals(listOf("9.9.9.9"), BibiTunnelConfig.parse(awg { put("dns", JSONArray().put("").put("9.9.9.9")) }.toString()).dns)
    assertTrue(refused(awg().apply { remove("credentials") }).contains("credentials"))
  }

  @Test
  fun optionalSettingsOutsideTheirRulesFallBack() {
    fun budget(ms: Long) = BibiTunnelConfig.parse(awg().put("connectBudgetMs", ms).toString()).connectBudgetMs
    // 2999 and 60001 fall just outside the range and come back as null.
    assertNull(budget(2_999))
    assertEquals(3_000L, budget(3_000))
    assertEquals(60_000L, budget(60_000))
    assertNull(budget(60_001))
    // An empty countryCode parses to null, and blockQuic is true when absent.
    val plain = BibiTunnelConfig.parse(awg().put("countryCode", "").toString())
    assertNull(plain.connectBudgetMs)
    assertNull(plain.countryCode)
    assertTrue(plain.blockQuic)
    assertFalse(BibiTunnelConfig.parse(awg().put("blockQuic", false).toString()).blockQuic)
  }
}
