package com.fendenix.bibi

import android.system.Os
import android.system.OsConstants
import android.system.StructTimeval
import java.io.FileDescriptor
import java.net.InetAddress

/**
 * Tunnel-level ICMP probe: sends ICMP echo requests through the tunnel and
 * waits for a matching echo reply.
 */
object IcmpProbe {
  enum class Result {
    /** A matching echo reply arrived. */
    ANSWERED,

    /** No reply within the budget. */
    NO_REPLY,

    /** ICMP is unavailable on this device (can't create the socket). */
    UNAVAILABLE,
  }

  private const val RESEND_MS = 1000L

  /** The smallest probe size: a 20-byte IP header plus an 8-byte ICMP header. */
  const val MIN_SIZE = 28

  /** The largest probe size. */
  const val MAX_SIZE = 1200

  private const val IP_HEADER = 20
  private const val ICMP_HEADER = 8
  private const val IP_MTU_DISCOVER = 10
  private const val IP_PMTUDISC_DO = 2

  /**
   * Sends an ICMP echo of [size] bytes (IP packet size) to [server] and waits up
   * to [timeoutMs] for its reply, re-sending every [RESEND_MS].
   */
  fun echo(server: String, size: Int, timeoutMs: Long): Result {
    val fd: FileDescriptor =
        try {
          // A datagram ICMP socket: the kernel fills the echo id and checksum, and replies arrive
          // without the IP header.
          Os.socket(
              OsConstants.AF_INET,
              OsConstants.SOCK_DGRAM,
              OsConstants.IPPROTO_ICMP,
          )
        } catch (_: Exception) {
          return Result.UNAVAILABLE
        }
    try {
      // Best effort: set don't-fragment path MTU discovery on the socket.
      try {
        Os.setsockoptInt(
            fd,
            OsConstants.IPPROTO_IP,
            IP_MTU_DISCOVER,
            IP_PMTUDISC_DO,
        )
      } catch (_: Exception) {
      }

      val address = InetAddress.getByName(server)
      // Every seq sent so far: a late reply to an earlier resend still counts.
      val sentSeqs = HashSet<Int>()
      var seq = 0
      val deadline = System.currentTimeMillis() + timeoutMs
      // Zero makes the first pass through the loop send at once.
      var nextSendAt = 0L
      val buf = ByteArray(2048)
      while (true) {
        val now = System.currentTimeMillis()
        if (now >= deadline) return Result.NO_REPLY
        if (now >= nextSendAt) {
          // A failed send just means no reply for this round.
          seq = (seq + 1) and 0xFFFF
          sentSeqs.add(seq)
          val packet = request(seq, size)
          try {
            Os.sendto(fd, packet, 0, packet.size, 0, address, 0)
          } catch (_: Exception) {
          }
          nextSendAt = now + RESEND_MS
        }
        // Wait for whichever comes first, the next resend or the deadline.
        val wait = minOf(deadline, nextSendAt) - System.currentTimeMillis()
        if (wait > 0) {
          Os.setsockoptTimeval(
              fd,
              OsConstants.SOL_SOCKET,
              OsConstants.SO_RCVTIMEO,
              StructTimeval.fromMillis(wait),
          )
          val n =
              try {
                Os.recvfrom(fd, buf, 0, buf.size, 0, null)
              } catch (_: Exception) {
                -1
              }
          if (n > 0 && isReply(buf, n, sentSeqs, size)) return Result.ANSWERED
        }
      }
    } catch (_: Exception) {
      // Any other failure, including a failed host lookup, counts as no reply.
      return Result.NO_REPLY
    } finally {
      try {
        Os.close(fd)
      } catch (_: Exception) {
      }
    }
  }

  /**
   * True for an ICMP echo reply (type 0, code 0) of at least
   * max([size], [MIN_SIZE]) - [IP_HEADER] bytes whose seq is one of [seqs].
   */
  fun isReply(buffer: ByteArray, length: Int, seqs: Set<Int>, size: Int): Boolean {
    if (length < ICMP_HEADER) return false
    // A reply shorter than the request is rejected, so an answer shows a packet of that size got
    // through.
    if (length < maxOf(size, MIN_SIZE) - IP_HEADER) return false
    if (buffer[0] != 0.toByte() || buffer[1] != 0.toByte()) return false
    val replySeq = ((buffer[6].toInt() and 0xFF) shl 8) or (buffer[7].toInt() and 0xFF)
    return replySeq in seqs
  }

  fun request(seq: Int, size: Int): ByteArray {
    // size includes the 20-byte IP header the kernel adds, e.g. size 1200 gives a 1180-byte ICMP
    // message, and never less than 8.
    val packet = ByteArray(maxOf(size, MIN_SIZE) - IP_HEADER)
    packet[0] = 8
    packet[6] = (seq ushr 8).toByte()
    packet[7] = seq.toByte()
    var i = ICMP_HEADER
    while (i < packet.size) {
      // Fixed filler, so the payload is the same for every seq.
      packet[i] = ((i * 31) + 7).toByte()
      i++
    }
    return packet
  }
}
