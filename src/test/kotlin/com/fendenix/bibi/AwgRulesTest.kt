package com.fendenix.bibi

import java.util.Base64
import org.junit.Assert.*
import org.junit.Test

class AwgRulesTest {
  private val obf = AwgObfuscation(jc = 4, jmin = 40, jmax = 70, s1 = 15, s2 = 20, h1 = 1, h2 = 2, h3 = 3, h4 = 4)
  /**
   * Every byte is 01 except the first, so the expected hex shows that the key is written in byte
   * order.
   */
  private val clientKey = ByteArray(32) { 1 }.also { it[0] = 0xFE.toByte() }
  private val serverKey = ByteArray(32) { 0xA5.toByte() }
  private val b64 = Base64.getEncoder()
  private fun peer(psk: String? = null, keepalive: Int = 25, o: AwgObfuscation = obf) =
    AwgPeerParams(b64.encodeToString(serverKey), psk, keepalive, o)
  /**
   * Returns the thrown exception so that callers can check its message.
   */
  private fun refused(block: () -> Unit) = assertThrows(AwgUapi.InvalidParams::class.java) { block() }

  @Test
  fun theUapiTextCarriesThePeerAndItsObfuscation() {
    val psk = b64.encodeToString(ByteArray(32) { 0x0F })
    val text = AwgUapi.build(clientKey, peer(psk, o = obf.copy(special = mapOf("i1" to "<b 0x01>"))), "203.0.113.5", 51820)
    assertEquals(
      "private_key=fe" + "01".repeat(31) + "\nreplace_peers=true\njc=4\njmin=40\njmax=70\ns1=15\ns2=20\n" +
        "h1=1\nh2=2\nh3=3\nh4=4\ni1=<b 0x01>\npublic_key=" + "a5".repeat(32) + "\npreshared_key=" + "0f".repeat(32) +
        "\nendpoint=203.0.113.5:51820\npersistent_keepalive_interval=25\nreplace_allowed_ips=true\nallowed_ip=0.0.0.0/0\n",
      text)
  }

  @Test
  fun anIpv6EndpointIsBracketedAndAMissingPresharedKeyWritesNoLine() {
    // Both null and an empty string mean there is no preshared key.
    for (psk in listOf(null, "")) {
      val text = AwgUapi.build(clientKey, peer(psk), "2001:db8::1", 443)
      assertTrue(text.contains("\nendpoint=[2001:db8::1]:443\n"))
      assertFalse(text.contains("preshared_key"))
    }
  }

  @Test
  fun buildRefusesBadPortKeepaliveAndKeyLengths() {
    // Ports 0 and 65536 fail while 1 passes. Keepalive values of -1 and 65536 fail. A 31-byte
    // private key and a 16-byte preshared key both fail the 32-byte rule.
    refused { AwgUapi.build(clientKey, peer(), "1.2.3.4", 0) }
    refused { AwgUapi.build(clientKey, peer(), "1.2.3.4", 65536) }
    refused { AwgUapi.build(clientKey, peer(keepalive = -1), "1.2.3.4", 1) }
    refused { AwgUapi.build(clientKey, peer(keepalive = 65536), "1.2.3.4", 1) }
    refused { AwgUapi.build(ByteArray(31), peer(), "1.2.3.4", 1) }
    refused { AwgUapi.build(clientKey, peer(psk = b64.encodeToString(ByteArray(16))), "1.2.3.4", 1) }
  }

  @Test
  fun validateRefusesObfuscationOutsideItsRanges() {
    // These are the accepted edges: jc of 0, jmin equal to jmax, s1 of 65535, h4 at 2^32-1, and a
    // special value of 2,048 characters.
    AwgUapi.validate(obf.copy(jc = 0, jmin = 70, s1 = 65535, h4 = 4294967295L, special = mapOf("i5" to "x".repeat(2048))))
    refused { AwgUapi.validate(obf.copy(jc = -1)) }
    refused { AwgUapi.validate(obf.copy(jmin = -1)) }
    refused { AwgUapi.validate(obf.copy(jmin = 71)) }
    refused { AwgUapi.validate(obf.copy(s2 = 65536)) }
    refused { AwgUapi.validate(obf.copy(h1 = -1)) }
    refused { AwgUapi.validate(obf.copy(h2 = 4294967296L)) }
    // Setting h4 to 1 repeats h1, so the header values must all differ.
    refused { AwgUapi.validate(obf.copy(h4 = 1)) }
  }

  @Test
  fun validateAcceptsOnlyKnownSpecialKeysWithShortSingleLineValues() {
    refused { AwgUapi.validate(obf.copy(special = mapOf("i6" to "x"))) }
    refused { AwgUapi.validate(obf.copy(special = mapOf("i1" to "x".repeat(2049)))) }
    // A newline would let a value add its own line to the line-based text, here a private_key
    // line.
    refused { AwgUapi.validate(obf.copy(special = mapOf("i1" to "x\nprivate_key=00"))) }
    // DEL (0x7f) is a control character and is refused just like the newline.
    refused { AwgUapi.validate(obf.copy(special = mapOf("i1" to "x\u007f"))) }
  }

  @Test
  fun decodeKeyReadsBothAlphabetsAndNamesOnlyTheField() {
    val key = ByteArray(32) { 0xFB.toByte() }
    val std = b64.encodeToString(key)
    val url = std.replace('+', '-').replace('/', '_')
    assertArrayEquals(key, AwgUapi.decodeKey(std, "k"))
    // Surrounding spaces, the URL alphabet and missing padding are all accepted.
    assertArrayEquals(key, AwgUapi.decodeKey(" ${url.trimEnd('=')} ", "k"))
    val notBase64 = refused { AwgUapi.decodeKey("secret*text", "serverPublicKey") }
    // The message names only the field and does not repeat the rejected value.
    assertEquals("serverPublicKey не base64", notBase64.message)
    val short = refused { AwgUapi.decodeKey(b64.encodeToString(ByteArray(31)), "presharedKey") }
    assertEquals("presharedKey должен быть 32 байта", short.message)
  }

  @Test
  fun statsSumTrafficKeepTheLatestHandshakeAndTheLastTunCounters() {
    val stats = AwgStats.parse(
      "tx_bytes=100\nrx_bytes=7\nlast_handshake_time_sec=12\nlast_handshake_time_nsec=999000000\n" +
        "tx_bytes=50\nlast_handshake_time_sec=3\nlast_handshake_time_nsec=345678901\ntun_tx_bytes=9\ntun_tx_bytes=4\ntun_rx_bytes=0")
    // The tx_bytes values from both peers sum to 100 + 50 = 150. The later tun_tx_bytes=4 replaces
    // the earlier 9.
    assertEquals(AwgStats(rxBytes = 7, txBytes = 150, lastHandshakeEpochMs = 12345, tunTxBytes = 4, tunRxBytes = 0), stats)
  }

  @Test
  fun statsSkipMalformedLinesAndKeepAbsentCountersNull() {
    assertNull(AwgStats.parse(null))
    assertEquals(AwgStats(0, 0, 0), AwgStats.parse(""))
    val stats = AwgStats.parse(
      "=5\ntx_bytes\ntx_bytes=1.5\ntx_bytes=\nrx_bytes=99999999999999999999\nother=3\nlast_handshake_time_nsec=999000000\ntx_bytes=2")
    // Empty keys, lines without '=', non-integers, empty values, a value past Long range and
    // unknown keys are all skipped. A nanoseconds line with no seconds line leaves the handshake
    // at 0, and tx ends at the one valid value, 2.
    assertEquals(AwgStats(rxBytes = 0, txBytes = 2, lastHandshakeEpochMs = 0), stats)
  }

  /**
   * Records each step as it is called. rebind returns rebindRc, the socket steps return the given
   * descriptors, and protect fails for any descriptor in refuse.
   */
  private class FakeSteps(val rebindRc: Int = 0, val v4: Int = 5, val v6: Int = 6, val refuse: Set<Int> = emptySet()) :
    AwgSocketRebind.Steps {
    val calls = ArrayList<String>()
    override fun rebind() = rebindRc.also { calls += "rebind" }
    override fun socketV4() = v4.also { calls += "v4" }
    override fun socketV6() = v6.also { calls += "v6" }
    override fun protect(socketFd: Int) = (socketFd !in refuse).also { calls += "protect $socketFd" }
    override fun kick() { calls += "kick" }
  }

  private fun rebind(steps: FakeSteps) = AwgSocketRebind.run(steps) to steps.calls

  @Test
  fun rebindStopsAtTheFirstFailedStepAndKicksOnlyAfterAllSucceeded() {
    // The steps run in this order: rebind, v4 socket, protect it, v6 socket, protect it, then
    // kick. Each failure returns its own outcome and runs no later step.
    assertEquals(AwgSocketRebind.Outcome.REBIND_FAILED to listOf("rebind"), rebind(FakeSteps(rebindRc = -1)))
    assertEquals(AwgSocketRebind.Outcome.NO_SOCKET to listOf("rebind", "v4"), rebind(FakeSteps(v4 = -1)))
    assertEquals(AwgSocketRebind.Outcome.PROTECT_FAILED to listOf("rebind", "v4", "protect 5"), rebind(FakeSteps(refuse = setOf(5))))
    assertEquals(AwgSocketRebind.Outcome.PROTECT_V6_FAILED to listOf("rebind", "v4", "protect 5", "v6", "protect 6"),
      rebind(FakeSteps(refuse = setOf(6))))
    assertEquals(AwgSocketRebind.Outcome.OK to listOf("rebind", "v4", "protect 5", "v6", "protect 6", "kick"), rebind(FakeSteps()))
  }

  @Test
  fun aMissingV6SocketIsFineButDescriptorZeroIsProtected() {
    // A v6 descriptor of -1 skips its protect and still ends OK. Descriptor 0 is treated as a real
    // socket and is protected.
    assertEquals(AwgSocketRebind.Outcome.OK to listOf("rebind", "v4", "protect 5", "v6", "kick"), rebind(FakeSteps(v6 = -1)))
    assertEquals(AwgSocketRebind.Outcome.PROTECT_V6_FAILED, rebind(FakeSteps(v6 = 0, refuse = setOf(0))).first)
  }
}
