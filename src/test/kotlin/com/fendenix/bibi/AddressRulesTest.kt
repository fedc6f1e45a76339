/*
 * Pure-logic tests for address and app-id rules. They cover base64url decoding, which IPv4
 * addresses count as public and may be bypassed, how addresses resolved from names are capped,
 * which app ids pass the excluded-apps filter, and strict dotted-quad parsing for interface CIDRs
 * and raw bytes.
 */
package com.fendenix.bibi

import org.junit.Assert.*
import org.junit.Test

class AddressRulesTest {
  @Test
  fun base64UrlDecodesTheUrlAlphabetWithOrWithoutTrailingPadding() {
    val bytes = byteArrayOf(0xFB.toByte(), 0xFF.toByte())
    // '-' is 62, '_' is 63 and '8' is 60. Their 18 bits begin with 0xFB 0xFF, and the two spare
    // bits are dropped.
    assertArrayEquals(bytes, BibiBase64Url.decode("-_8"))
    assertArrayEquals(bytes, BibiBase64Url.decode("-_8="))
  }

  @Test
  fun base64UrlRejectsEmptyForeignCharactersInnerPaddingAndImpossibleLength() {
    // A length of 5 leaves one character past a full group of four. One character carries only 6
    // bits, which is less than a byte, so that length is impossible.
    for (bad in listOf("", "+/8", "-_8 ", "a=bc", "abcde")) {
      assertThrows(bad, IllegalArgumentException::class.java) { BibiBase64Url.decode(bad) }
    }
  }

  @Test
  fun onlyPublicIpv4AddressesAreBypassed() {
    // Each private address hits a reserved block: this-network, 10/8, loopback, multicast and
    // everything above it, link-local, 172.16/12, 192.168/16, 100.64/10 and 198.18/15. Each public
    // address sits just outside one of those blocks' edges.
    val private = listOf("0.1.2.3", "10.0.0.1", "127.0.0.1", "224.0.0.1", "255.255.255.255", "169.254.1.1",
      "172.16.0.1", "172.31.255.255", "192.168.1.1", "100.64.0.1", "100.127.0.1", "198.18.0.1", "198.19.0.1")
    val public = listOf("8.8.8.8", "223.255.255.255", "169.253.1.1", "172.15.0.1", "172.32.0.1", "192.167.1.1",
      "100.63.0.1", "100.128.0.1", "198.17.0.1", "198.20.0.1")
    for (ip in private) assertFalse(ip, BibiBypassAddresses.isPublicIPv4(ip))
    for (ip in public) assertTrue(ip, BibiBypassAddresses.isPublicIPv4(ip))
  }

  @Test
  fun anIpv4LiteralIsAStrictDottedQuad() {
    assertTrue(BibiBypassAddresses.isIPv4Literal("0.0.0.0"))
    // "08" is refused for its leading zero. The trailing space, IPv6 and host names fail because
    // exactly four plain decimal parts are required.
    for (bad in listOf("1.2.3", "1.2.3.4.5", "1..3.4", "08.8.8.8", "256.1.1.1", "1.2.3.-4", "1.2.3.4 ", "::1", "example.com")) {
      assertFalse(bad, BibiBypassAddresses.isIPv4Literal(bad))
    }
  }

  @Test
  fun addressesFromNamesAreCappedAndDedupedWhileLiteralsAlwaysPass() {
    val fromName = (1..20).map { "8.8.8.$it" }
    val selected = BibiBypassAddresses.select(listOf(
      "a.example" to listOf("10.0.0.1", "8.8.8.1", "8.8.8.1") + fromName,
      "b.example" to listOf("9.9.9.9"),
      "1.1.1.1" to listOf("1.1.1.1", "8.8.8.20", "192.168.0.1")))
    assertEquals((1..16).map { "8.8.8.$it" } + "1.1.1.1" + "8.8.8.20", selected)
  }

  @Test
  fun excludedAppsDropMalformedOwnAndRepeatedIds() {
    val own = "com.app"
    val input = listOf("com", "1com.x", "com..x", "com.x-y", "com._x", "com.app", "com.app.x", "com.apple", "com.apple",
      "org.b_2.C", "a." + "b".repeat(254))
    // The filter rejects a single segment, segments that start with a digit or underscore, empty
    // segments, hyphens, the own id, ids under the own id, and a 256-character id. com.apple
    // passes, so ids under the own one are matched by segment, not by string prefix.
    assertEquals(listOf("com.apple", "org.b_2.C"), BibiDisallowedApps.filter(input, own))
  }

  @Test
  fun excludedAppsAreCappedOnlyByAcceptedEntries() {
    val valid = (1..25).map { "org.app$it" }
    val input = listOf("bad", "com.app.sub", "org.app1") + valid
    // Rejected entries take no slot, and the early org.app1 makes its later copy a duplicate. The
    // result is therefore exactly the first MAX valid ids.
    assertEquals(valid.take(BibiDisallowedApps.MAX), BibiDisallowedApps.filter(input, "com.app"))
  }

  @Test
  fun interfaceCidrNeedsAPlainDottedQuadAndAPrefixOf0To32() {
    assertEquals("10.0.0.2/24", BibiNetworkInterfaces.ipv4Cidr("10.0.0.2", 24))
    assertEquals("0.0.0.0/0", BibiNetworkInterfaces.ipv4Cidr("0.0.0.0", 0))
    assertEquals("255.100.10.1/32", BibiNetworkInterfaces.ipv4Cidr("255.100.10.1", 32))
    assertNull(BibiNetworkInterfaces.ipv4Cidr("10.0.0.2", 33))
    assertNull(BibiNetworkInterfaces.ipv4Cidr("10.0.0.2", -1))
    assertNull(BibiNetworkInterfaces.ipv4Cidr(null, 24))
    for (bad in listOf("fe80::1", "10.0.0.1%wlan0", "01.2.3.4", "1.00.3.4", "256.1.1.1", "1000.1.1.1", "1.2.3", "1.2.3.",
      ".1.2.3", "1..2.3", "1.2.3.4.5", "1.2.3.a")) {
      assertNull(bad, BibiNetworkInterfaces.ipv4Cidr(bad, 24))
    }
  }

  @Test
  fun parseIPv4IsStrict() {
    // A leading plus sign and a non-ASCII Unicode digit are refused, even though Java's
    // Integer.parseInt accepts both.
    assertArrayEquals(byteArrayOf(192.toByte(), 168.toByte(), 0, 255.toByte()), parseIPv4("192.168.0.255"))
    for (bad in listOf("", "1.2.3", "1.2.3.4.5", "1..3.4", "01.2.3.4", "256.0.0.0", "1.2.3.a", "1.2.3.+4", "1.2.3.٤")) {
      assertNull(bad, parseIPv4(bad))
    }
  }
}
