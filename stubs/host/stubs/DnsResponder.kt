// Stand-in for the resolver behind the tunnel, which AmneziaWgAdapter probes on port 53 of the
// config's first IPv4 DNS server: a small UDP DNS server on a loopback address that answers
// A queries for the names in its records, and every other query with NXDOMAIN.
package stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException

class DnsResponder(address: String, private val records: Map<String, String>) : Closeable {
  private val socket = DatagramSocket(InetSocketAddress(InetAddress.getByName(address), 53))

  init {
    Thread({
      val buffer = ByteArray(512)
      while (!socket.isClosed) {
        val packet = DatagramPacket(buffer, buffer.size)
        try {
          socket.receive(packet)
        } catch (e: SocketException) {
          break
        }
        answer(buffer, packet.length)?.let { socket.send(DatagramPacket(it, it.size, packet.socketAddress)) }
      }
    }, "dns-responder").apply { isDaemon = true }.start()
  }

  override fun close() = socket.close()

  /** The response to one query, or null for a datagram that is not a query with one question. */
  private fun answer(query: ByteArray, length: Int): ByteArray? {
    if (length < 12 || query[2].toInt() and 0x80 != 0 || query[5].toInt() != 1) return null
    var at = 12
    val labels = ArrayList<String>()
    while (at < length && query[at].toInt() != 0) {
      val size = query[at].toInt() and 0xFF
      if (size > 63 || at + 1 + size > length) return null
      labels += String(query, at + 1, size, Charsets.US_ASCII)
      at += 1 + size
    }
    val questionEnd = at + 5
    if (questionEnd > length) return null
    val type = (query[at + 1].toInt() and 0xFF shl 8) or (query[at + 2].toInt() and 0xFF)
    val ip = records[labels.joinToString(".").lowercase()]?.takeIf { type == 1 }
    val out = ByteArrayOutputStream()
    out.write(query, 0, 2)
    // QR, the query's opcode and RD, RA; RCODE 3 (NXDOMAIN) without a record.
    out.write(0x80 or (query[2].toInt() and 0x79))
    out.write(if (ip != null) 0x80 else 0x83)
    out.write(byteArrayOf(0, 1, 0, if (ip != null) 1 else 0, 0, 0, 0, 0))
    out.write(query, 12, questionEnd - 12)
    if (ip != null) {
      // Name as a pointer to the question, type A, class IN, TTL 60, four address bytes.
      out.write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4))
      out.write(InetAddress.getByName(ip).address)
    }
    return out.toByteArray()
  }
}
