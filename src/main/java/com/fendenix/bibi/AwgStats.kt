package com.fendenix.bibi

/**
 * One snapshot of the tunnel's transfer + handshake stats, parsed from
 * the native [AwgNative.stats] string.
 *
 * The native string is a newline-joined `key=value` view covering:
 *   - tx_bytes / rx_bytes
 *   - last_handshake_time_sec / last_handshake_time_nsec
 *   - tun_tx_bytes / tun_rx_bytes
 */
data class AwgStats(
    val rxBytes: Long,
    val txBytes: Long,
    val lastHandshakeEpochMs: Long,
    /** `tun_tx_bytes` value, or null when absent. */
    val tunTxBytes: Long? = null,
    /** `tun_rx_bytes` value, or null when absent. */
    val tunRxBytes: Long? = null,
) {
    companion object {
        /**
         * Parse a native stats string into [AwgStats], or null when
         * [raw] is null.
         *
         * **Parse rules:**
         *   - tx_bytes / rx_bytes are summed over all lines.
         *   - last_handshake_time_sec takes the maximum;
         *     last_handshake_time_nsec takes the last value.
         *   - tun_tx_bytes / tun_rx_bytes take the last value.
         *   - Lines without a key or a numeric value are skipped.
         */
        fun parse(raw: String?): AwgStats? {
            // An empty string is not null. It parses to zero counters, a zero handshake time and
            // null tun counters.
            if (raw == null) return null
            var tx = 0L
            var rx = 0L
            // The handshake second is the maximum over all lines.
            var sec = 0L
            var nsec = 0L
            // Null keeps an absent counter distinct from a reported zero.
            var tunTx: Long? = null
            var tunRx: Long? = null
            for (line in raw.lines()) {
                val eq = line.indexOf('=')
                // eq <= 0 skips lines with no '=' and lines with an empty key, such as "=5".
                if (eq <= 0) continue
                // Blank, decimal or Long-overflowing values skip the whole line.
                val v = line.substring(eq + 1).toLongOrNull() ?: continue
                // Unknown keys are ignored. For example, tx_bytes=100 and tx_bytes=50 give tx =
                // 150.
                when (line.substring(0, eq)) {
                    "tx_bytes" -> tx += v
                    "rx_bytes" -> rx += v
                    "last_handshake_time_sec" -> if (v > sec) sec = v
                    "last_handshake_time_nsec" -> nsec = v
                    "tun_tx_bytes" -> tunTx = v
                    "tun_rx_bytes" -> tunRx = v
                }
            }
            // Seconds plus nanoseconds to epoch milliseconds; no
            // handshake stays 0.
            val epochMs = if (sec == 0L) 0L else sec * 1000 + nsec / 1_000_000
            // For example, sec = 12 and nsec = 345678901 give 12000 + 345 = 12345 ms.
            return AwgStats(
                rxBytes = rx,
                txBytes = tx,
                lastHandshakeEpochMs = epochMs,
                tunTxBytes = tunTx,
                tunRxBytes = tunRx,
            )
        }
    }
}
