/*
 * Contract between BibiVpnService and a protocol implementation. The service calls start on its
 * worker thread and polls metrics, checkPath and the renewal members from its periodic tick. The
 * last three members have defaults, so an adapter that cannot renew connections needs no code for
 * them.
 */
package com.fendenix.bibi

/**
 * Адаптер протокола туннеля, который запускает [BibiVpnService].
 */
internal interface BibiTunnelAdapter {
    /** Протокол из конфига, который ведёт адаптер. */
    val protocol: String

    /** Поднимает туннель; возвращается, когда он UP, иначе бросает [BibiTunnelException]. */
    @Throws(BibiTunnelException::class)
    fun start(config: BibiTunnelConfig, host: BibiTunnelHost)

    /**
     * Called before another method starts, on release and from shutdown, possibly while start is
     * still running.
     */
    fun stop()

    /** Последние счётчики туннеля; null — их ещё нет. */
    fun metrics(): BibiTunnelMetrics?

    /** Время последнего рукопожатия (epoch ms); null — его не было. */
    fun lastHandshakeMs(): Long?

    /** Нижележащая сеть сменилась. */
    fun onUnderlyingNetworkChanged()

    /** Проверка пути через туннель; null — проверять нечего. */
    fun checkPath(): Boolean?

    /** Пронесла ли данные последняя [checkPath]. */
    fun lastCheckCarriedData(): Boolean = false

    /** Тихо пересоздаёт соединение; false — адаптер этого не умеет или не смог. */
    fun renewConnection(reason: String): Boolean = false

    fun canRenewConnection(): Boolean = false
}
