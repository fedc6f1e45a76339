// Stand-in for the Xray (VLESS-Reality) engine of the native library bibi-awg (XrayNative), a whole
// engine that can't be had here. A start checks the credentials, dials one transport (asking the
// app to protect its socket, as the engine does) and keeps a handle with its byte counters; a probe
// answers while the handle runs. A test may say that the server can't be reached.
package stubs

import com.fendenix.bibi.XrayNative
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * start keeps an Engine in engines under a new handle, seeded with one handshake's bytes; each
 * probe adds another handshake, stats prints the two counters, and stop drops the handle. A failed
 * protect is checked before reachability, so it gives -3 rather than -1; reset restores
 * reachability and drops every engine.
 */
@Implements(XrayNative::class)
class ShadowXrayNative {
  /** One running engine and its counters. */
  class Engine(val host: String, val tunFd: Int) {
    @Volatile var up = 0L
    @Volatile var down = 0L
  }

  companion object {
    /** Whether the server answers: dialing and probes fail while it doesn't. */
    @Volatile var reachable = true

    val engines = ConcurrentHashMap<Int, Engine>()
    private val handles = AtomicInteger()
    private val sockets = AtomicInteger(500)

    // A REALITY handshake's bytes each way.
    private const val HELLO_BYTES = 517L
    private const val REPLY_BYTES = 1_320L

    @JvmStatic
    fun reset() {
      reachable = true
      engines.clear()
    }

    @JvmStatic @Implementation
    fun version(): String = "stand-in"

    /** Result JSON: `handle` (negative: -1 no transport, -2 bad config, -3 protect failed) and `attempts`. */
    @JvmStatic @Implementation
    fun start(credentials: String, host: String, tunFd: Int, mtu: Int, perAttemptMs: Int, budgetMs: Int, blockQuic: Boolean): String {
      val valid = try {
        JSONObject(credentials).run { optString("kind") == "vless-reality" && optString("uuid").isNotEmpty() }
      } catch (e: JSONException) {
        false
      }
      if (!valid || tunFd < 0) return JSONObject().put("handle", -2).put("error", "bad credentials").toString()
      val started = System.currentTimeMillis()
      val handle = when {
        !dial() -> -3
        !reachable -> -1
        else -> handles.incrementAndGet().also { engines[it] = Engine(host, tunFd).apply { up = HELLO_BYTES; down = REPLY_BYTES } }
      }
      val attempt = JSONObject().put("type", "tcp").put("ok", handle > 0).put("ms", System.currentTimeMillis() - started)
      if (handle == -1) attempt.put("error", "i/o timeout")
      return JSONObject().put("handle", handle).put("transport", "tcp").put("attempts", JSONArray().put(attempt))
        .apply { if (handle == -1) put("error", "no transport") }.toString()
    }

    @JvmStatic @Implementation
    fun stop(handle: Int) {
      engines.remove(handle)
    }

    /** Round trip in ms, or -1 without an answer. */
    @JvmStatic @Implementation
    fun probe(handle: Int, timeoutMs: Int): Int {
      val engine = engines[handle] ?: return -1
      if (!reachable) return -1
      engine.up += HELLO_BYTES
      engine.down += REPLY_BYTES
      return 1
    }

    /** A fresh connection to the server outside the tunnel, as when returning to VLESS. */
    @JvmStatic @Implementation
    fun probeReturn(credentials: String, host: String, timeoutMs: Int): Int = if (dial() && reachable) 1 else -1

    @JvmStatic @Implementation
    fun stats(handle: Int): String {
      val engine = engines[handle] ?: return ""
      return "${engine.up} ${engine.down}"
    }

    /** The engine's socket must be protected from the tunnel before it dials. */
    private fun dial(): Boolean = XrayNative.protect(sockets.incrementAndGet())
  }
}
