package com.fendenix.bibi

/**
 * Окно бодрствования: момент, до которого оно продлено.
 */
class BibiAwakeWindow {
    private var until: Long? = null

    /**
     * Продлить окно на [ms] от [now]. Если текущее окно уже тянется не меньше чем
     * до `now + ms` — возвращает `null`; иначе сдвигает окно к `now + ms` и
     * возвращает [ms].
     */
    fun extend(now: Long, ms: Long): Long? {
        val target = now + ms
        val u = until
        // An equal end counts as covered, so the window never shrinks: with until 1000, now 400
        // and ms 600, the result is null.
        if (u != null && u >= target) return null
        until = target
        return ms
    }

    /** Окно сброшено. */
    fun released() {
        until = null
    }
}
