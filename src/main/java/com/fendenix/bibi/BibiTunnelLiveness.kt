package com.fendenix.bibi

/**
 * Решение о живости туннеля по отсчётам счётчиков tx/rx в скользящем окне.
 */
object BibiTunnelLiveness {

    /** Длина скользящего окна, мс. */
    const val WINDOW_MS = 10_000L

    /** Минимальный прирост байт на направление в окне. */
    const val MIN_BYTES = 1024L

    /** Отсчёт счётчиков: момент времени и накопленные tx/rx. */
    data class Point(val at: Long, val tx: Long, val rx: Long)

    /**
     * Истина, если за последние [windowMs] счётчики в обоих направлениях выросли не меньше чем на [minBytes].
     */
    fun isCarryingTraffic(
        window: List<Point>,
        now: Long,
        windowMs: Long = WINDOW_MS,
        minBytes: Long = MIN_BYTES,
    ): Boolean {
        /**
         * Points must be ordered oldest first. The boundary is inclusive: at now=20_000, a point
         * at 10_000 is kept.
         */
        val inWindow = window.filter { now - it.at <= windowMs }
        if (inWindow.size < 2) return false
        val first = inWindow.first()
        val last = inWindow.last()
        val txDelta = last.tx - first.tx
        val rxDelta = last.rx - first.rx
        /**
         * A drop in either counter, such as a reset, counts as no traffic rather than a negative
         * delta.
         */
        if (txDelta < 0 || rxDelta < 0) return false
        return txDelta >= minBytes && rxDelta >= minBytes
    }

    /**
     * Пощадить туннель после сбоя, только если сеть не менялась и туннель несёт трафик.
     */
    fun spareAfterFailure(
        networkChanged: Boolean,
        window: List<Point>,
        now: Long,
    ): Boolean = !networkChanged && isCarryingTraffic(window, now)
}
