// Stand-in for the AmneziaWG engine of the native library bibi-awg (AwgNative), a whole engine that
// can't be had here (and a JNI library breaks once two Robolectric sandboxes load it). Each handle
// keeps real state: on until turned off, its transport socket (renumbered by a rebind), its byte
// counters and its handshake time. A test may say that peers never answer the handshake.
package stubs

import com.fendenix.bibi.AwgNative
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AwgNative::class)
class ShadowAwgNative {
  /** One tunnel: the settings it was given and what it has done since. */
  class Tunnel(val tunFd: Int, val settings: String) {
    @Volatile var socketV4 = sockets.incrementAndGet()
    @Volatile var txBytes = 0L
    @Volatile var rxBytes = 0L
    @Volatile var handshakeAtMs = 0L
    @Volatile var rebinds = 0
  }

  companion object {
    /** Whether peers answer the handshake. */
    @Volatile var handshakes = true

    /** The file the engine would write a crash to. */
    @Volatile var crashOutput: String? = null

    val tunnels = ConcurrentHashMap<Int, Tunnel>()
    private val handles = AtomicInteger()
    private val sockets = AtomicInteger(100)

    // Sizes of a WireGuard handshake initiation and response.
    private const val INITIATION_BYTES = 148L
    private const val RESPONSE_BYTES = 92L

    @JvmStatic
    fun reset() {
      handshakes = true
      crashOutput = null
      tunnels.clear()
    }

    /** -2 when the settings name no peer, as the engine refuses such parameters. */
    @JvmStatic @Implementation
    fun turnOn(tunFd: Int, settings: String, blockQuic: Boolean): Int {
      if (tunFd < 0 || "\npublic_key=" !in settings || "\nendpoint=" !in settings) return -2
      return handles.incrementAndGet().also { tunnels[it] = Tunnel(tunFd, settings) }
    }

    @JvmStatic @Implementation
    fun turnOff(handle: Int) {
      tunnels.remove(handle)
    }

    /** Sends the handshake initiation; a peer that answers completes it. */
    @JvmStatic @Implementation
    fun arm(handle: Int): Int {
      val tunnel = tunnels[handle] ?: return -1
      tunnel.txBytes += INITIATION_BYTES
      if (handshakes) {
        tunnel.rxBytes += RESPONSE_BYTES
        tunnel.handshakeAtMs = System.currentTimeMillis()
      }
      return 0
    }

    @JvmStatic @Implementation
    fun rebind(handle: Int): Int {
      val tunnel = tunnels[handle] ?: return -1
      tunnel.rebinds++
      tunnel.socketV4 = sockets.incrementAndGet()
      return 0
    }

    @JvmStatic @Implementation
    fun socketV4(handle: Int): Int = tunnels[handle]?.socketV4 ?: -1

    /** No IPv6 transport. */
    @JvmStatic @Implementation
    fun socketV6(handle: Int): Int = -1

    @JvmStatic @Implementation
    fun kick(handle: Int) {
      arm(handle)
    }

    @JvmStatic @Implementation
    fun setCrashOutput(path: String): Int {
      crashOutput = path
      return 0
    }

    @JvmStatic @Implementation
    fun stats(handle: Int): String {
      val tunnel = tunnels[handle] ?: return ""
      return "tx_bytes=${tunnel.txBytes}\nrx_bytes=${tunnel.rxBytes}\n" +
        "last_handshake_time_sec=${tunnel.handshakeAtMs / 1000}\n" +
        "last_handshake_time_nsec=${tunnel.handshakeAtMs % 1000 * 1_000_000}"
    }

    @JvmStatic @Implementation
    fun version(): String = "stand-in"
  }
}
