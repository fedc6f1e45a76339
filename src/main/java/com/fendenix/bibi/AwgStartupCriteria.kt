package com.fendenix.bibi

/**
 * Startup success criteria.
 *
 * Start-up is declared successful ONLY when a handshake was seen AND the
 * traffic probe through the tunnel was answered.
 */
object AwgStartupCriteria {
    /** True iff the tunnel is up. */
    fun isUp(
        handshakeSeen: Boolean,
        probeAnswered: Boolean,
    ): Boolean = handshakeSeen && probeAnswered

    /** Error code for a failed startup. */
    fun failureCode(handshakeSeen: Boolean): String =
        if (handshakeSeen) "traffic_probe_failed" else "handshake_timeout"
}
