package com.fendenix.bibi

/**
 * Перенесённые байты трафика между остановками движка:
 *
 * ```
 *   live = carried.total(engineUp, engineDown)
 * ```
 */
class BibiCarriedTraffic {
    var up: Long = 0L
        private set
    var down: Long = 0L
        private set

    /**
     * Движок остановился: его счётчики прибавляются к перенесённым.
     * Отрицательные значения считаются нулём.
     */
    fun engineStopped(engineUp: Long, engineDown: Long) {
        // Call this once per stop with the engine's final counters; a second call adds them again.
        up += maxOf(0L, engineUp)
        down += maxOf(0L, engineDown)
    }

    /**
     * Сумма перенесённых и текущих счётчиков движка (up, down). Состояние не меняет.
     */
    fun total(engineUp: Long, engineDown: Long): Pair<Long, Long> =
        (up + maxOf(0L, engineUp)) to (down + maxOf(0L, engineDown))
}
