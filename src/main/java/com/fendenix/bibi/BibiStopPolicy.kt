package com.fendenix.bibi

/**
 * Когда stop() должен ждать сервис и когда ожидание окончено.
 */
object BibiStopPolicy {
    /** Всякий статус, кроме DOWN: сервис в FAILED ещё может держать интерфейс. */
    fun needsServiceStop(status: BibiTunnelStatus): Boolean = status != BibiTunnelStatus.DOWN

    /** Сервис сообщает DOWN, когда остановился. */
    fun stopped(before: BibiTunnelStatus, now: BibiTunnelStatus): Boolean = now == BibiTunnelStatus.DOWN
}
