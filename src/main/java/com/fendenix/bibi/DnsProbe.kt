package com.fendenix.bibi

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.SecureRandom

object DnsProbe {
  private val random = SecureRandom()

  private const val PROBE_NAME = "connectivitycheck.gstatic.com"

  class Query(val id: Int, val packet: ByteArray)

  // A DNS A-record query for [PROBE_NAME] (no EDNS), built fresh each call
  // with a new random 16-bit transaction id.
  @Throws(IOException::class)
  fun query(): Query {
    /**
     * Covers the full 16-bit id range, 0..65535.
     */
    val id = random.nextInt(0x10000)
    val out = ByteArrayOutputStream()
    out.write(id ushr 8); out.write(id and 0xFF) // transaction id
    out.write(0x01); out.write(0x00) // flags: standard query, RD=1
    out.write(0x00); out.write(0x01) // QDCOUNT = 1
    repeat(6) { out.write(0x00) } // ANCOUNT, NSCOUNT, ARCOUNT
    for (label in PROBE_NAME.split('.')) {
      // Length prefix byte; each label of PROBE_NAME is ASCII and under 64 bytes.
      out.write(label.length)
      out.write(label.toByteArray(Charsets.UTF_8))
    }
    out.write(0x00) // root
    out.write(0x00); out.write(0x01) // QTYPE  = A
    out.write(0x00); out.write(0x01) // QCLASS = IN
    return Query(id, out.toByteArray())
  }

  fun isAnswerToAny(ids: Set<Int>, buffer: ByteArray, length: Int): Boolean {
    // A DNS header is 12 bytes, so anything shorter cannot hold an id and flags.
    if (length < 12) return false
    // Big-endian, e.g. bytes 0x12 0x34 give id 0x1234 = 4660.
    val id = ((buffer[0].toInt() and 0xFF) shl 8) or (buffer[1].toInt() and 0xFF)
    // The QR bit, the top bit of byte 2, is set only on responses.
    val isResponse = (buffer[2].toInt() and 0x80) != 0
    return isResponse && id in ids
  }

  fun isAnswerTo(id: Int, buffer: ByteArray, length: Int): Boolean {
    if (length < 12) return false
    val gotId = ((buffer[0].toInt() and 0xFF) shl 8) or (buffer[1].toInt() and 0xFF)
    val isResponse = (buffer[2].toInt() and 0x80) != 0
    return gotId == id && isResponse
  }

}
