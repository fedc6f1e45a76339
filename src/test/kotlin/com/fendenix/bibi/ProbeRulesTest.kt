package com.fendenix.bibi

import org.junit.Assert.*
import org.junit.Test

class ProbeRulesTest {
  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  @Test
  fun theDnsQueryAsksForTheProbeNameWithItsOwnId() {
    val query = DnsProbe.query()
    assertTrue(query.id in 0..0xFFFF)
    val name = "connectivitycheck.gstatic.com".split('.').flatMap { listOf(it.length) + it.map(Char::code) }
    val expected = bytes(query.id ushr 8, query.id and 0xFF, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, *name.toIntArray(), 0, 0, 1, 0, 1)
    assertArrayEquals(expected, query.packet)
  }

  @Test
  fun onlyAFullHeaderedResponseWithAKnownIdIsAnAnswer() {
    val reply = bytes(0xAB, 0x12, 0x81, 0x80, 0, 1, 0, 1, 0, 0, 0, 0)
    assertTrue(DnsProbe.isAnswerTo(0xAB12, reply, 12))
    assertTrue(DnsProbe.isAnswerToAny(setOf(1, 0xAB12), reply, 12))
    assertFalse(DnsProbe.isAnswerTo(0xAB12, reply, 11))
    assertFalse(DnsProbe.isAnswerToAny(setOf(0xAB12), reply, 11))
    assertFalse(DnsProbe.isAnswerTo(0x12AB, reply, 12))
    assertFalse(DnsProbe.isAnswerToAny(setOf(0x12AB), reply, 12))
    val question = reply.copyOf().also { it[2] = 0x01 }
    assertFalse(DnsProbe.isAnswerTo(0xAB12, question, 12))
    assertFalse(DnsProbe.isAnswerToAny(setOf(0xAB12), question, 12))
  }

  @Test
  fun theEchoRequestLeavesOutTheIpHeaderAndCarriesTheSeq() {
    val packet = IcmpProbe.request(0xABCD, 1200)
    assertEquals(1180, packet.size)
    assertArrayEquals(bytes(8, 0, 0, 0, 0, 0, 0xAB, 0xCD), packet.copyOf(8))
    assertArrayEquals(packet.copyOfRange(8, 1180), IcmpProbe.request(1, 1200).copyOfRange(8, 1180))
    assertEquals(8, IcmpProbe.request(1, 0).size)
  }

  @Test
  fun onlyAFullSizedEchoReplyToASentSeqCounts() {
    val reply = IcmpProbe.request(0x1234, 100).also { it[0] = 0 }
    assertTrue(IcmpProbe.isReply(reply, 80, setOf(7, 0x1234), 100))
    assertFalse(IcmpProbe.isReply(reply, 79, setOf(0x1234), 100))
    assertTrue(IcmpProbe.isReply(reply, 8, setOf(0x1234), 0))
    assertFalse(IcmpProbe.isReply(reply, 7, setOf(0x1234), 0))
    assertFalse(IcmpProbe.isReply(reply, 80, setOf(0x1233), 100))
    assertFalse(IcmpProbe.isReply(IcmpProbe.request(0x1234, 100), 80, setOf(0x1234), 100))
    assertFalse(IcmpProbe.isReply(reply.copyOf().also { it[1] = 1 }, 80, setOf(0x1234), 100))
  }
}
