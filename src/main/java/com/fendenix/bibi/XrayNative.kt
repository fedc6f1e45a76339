package com.fendenix.bibi

object XrayNative {
  /**
   * Runs on first use of the object, before any external call.
   */
  init {
    System.loadLibrary("bibi-awg")
  }

  @JvmStatic external fun version(): String
  @JvmStatic
  external fun start(
      credentials: String,
      host: String,
      tunFd: Int,
      mtu: Int,
      perAttemptMs: Int,
      budgetMs: Int,
      blockQuic: Boolean,
  ): String
  @JvmStatic external fun stop(handle: Int)
  @JvmStatic external fun probe(handle: Int, timeoutMs: Int): Int
  @JvmStatic external fun probeReturn(credentials: String, host: String, timeoutMs: Int): Int
  @JvmStatic external fun stats(handle: Int): String

  // The host whose protectSocket(fd) the native backend calls for the sockets it dials.
  @Volatile private var host: BibiTunnelHost? = null

  // Fallback protector used by protect() when no host is bound.
  @Volatile
  var probeProtector: ((Int) -> Boolean)? = null

  @JvmStatic
  fun protect(fd: Int): Boolean {
    host?.let { return it.protectSocket(fd) }
    // With no host and no probeProtector, the result is false.
    return probeProtector?.invoke(fd) == true
  }

  fun bind(host: BibiTunnelHost?) {
    XrayNative.host = host
  }
}
