package com.fendenix.bibi

/**
 * JNI bindings for the native bibi-awg library.
 *
 * Every call except [turnOn], [setCrashOutput] and [version] takes the
 * handle returned by [turnOn].
 */
object AwgNative {
    /**
     * Runs once, on first access to the object.
     */
    init {
        // If the library is missing, this throws UnsatisfiedLinkError, so initialization of the
        // object fails and every native call here is unusable. No call can be made before this
        // line has succeeded.
        System.loadLibrary("bibi-awg")
    }

    /**
     * Bring the tunnel up on [tunFd] with the given [settings]; [blockQuic]
     * asks the native side to block QUIC traffic.
     *
     * Returns the handle used by the other calls.
     */
    @JvmStatic
    external fun turnOn(tunFd: Int, settings: String, blockQuic: Boolean): Int

    /** Tear down the tunnel. */
    @JvmStatic
    external fun turnOff(handle: Int)

    /** Re-bind the tunnel's sockets after a network change. */
    @JvmStatic
    external fun rebind(handle: Int): Int

    /** Current IPv4 socket descriptor of the tunnel. */
    @JvmStatic
    external fun socketV4(handle: Int): Int

    /** Current IPv6 socket descriptor of the tunnel. */
    @JvmStatic
    external fun socketV6(handle: Int): Int

    /** Start the handshake once the tunnel's sockets are protected; negative on failure. */
    @JvmStatic
    external fun arm(handle: Int): Int

    /** Nudge the tunnel once its sockets were rebound and protected. */
    @JvmStatic
    external fun kick(handle: Int)

    /** Set the file the native side writes crash output to. */
    @JvmStatic
    external fun setCrashOutput(path: String): Int

    /**
     * Snapshot of the tunnel's transfer + handshake stats as
     * newline-joined "key=value" lines, read by [AwgStats.parse].
     */
    @JvmStatic
    external fun stats(handle: Int): String

    /** Version string of the native library. */
    @JvmStatic
    external fun version(): String
}
