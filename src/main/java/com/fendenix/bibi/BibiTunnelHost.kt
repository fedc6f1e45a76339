package com.fendenix.bibi

/**
 * Контракт хоста VPN-сервиса для туннеля.
 */
interface BibiTunnelHost {
    /** fd VPN-интерфейса. */
    fun tunFd(): Int

    /** Защищает сокет, чтобы его трафик не уходил в туннель. */
    fun protectSocket(socketFd: Int): Boolean

    /** Смена статуса туннеля. */
    fun onStatus(status: BibiTunnelStatus)

    /** Фатальный отказ с кодом и классом ошибки. */
    fun onFatal(code: String, errorClass: BibiErrorClass, message: String)

    /** Дублированный fd VPN-интерфейса. */
    fun dupTunFd(): Int
}
