package com.fendenix.bibi

/**
 * Счётчики туннеля. [tunTxBytes]/[tunRxBytes] — счётчики tun-интерфейса, `null`, если недоступны.
 */
data class BibiTunnelMetrics(
    val bytesUp: Long,
    val bytesDown: Long,
    val sinceEpochMs: Long,
    val tunTxBytes: Long? = null,
    val tunRxBytes: Long? = null,
)
