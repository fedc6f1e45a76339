package com.fendenix.bibi

/**
 * Одиночный таймер: [schedule] планирует срабатывание через заданное число
 * миллисекунд и возвращает [Handle] для отмены.
 */
class BibiCapTimer(private val schedule: (delayMs: Long) -> Handle) {
    private var task: Handle? = null

    /**
     * Взвести на `leftMs`, только если `leftMs` задан и сеть есть; иначе отменить.
     * Уже ожидающий таймер не перезаводится.
     */
    fun arm(leftMs: Long?, networkPresent: Boolean) {
        if (leftMs == null || !networkPresent) {
            cancel()
            return
        }
        // A pending timer keeps its original delay; a new leftMs takes effect only after it fires
        // or is cancelled.
        if (task?.done == false) return
        task = schedule(leftMs)
    }

    /** Отменить таймер. */
    fun cancel() {
        task?.cancel(); task = null
    }

    /** Таймер сработал: сбросить и при необходимости взвести заново. */
    fun fired(leftMs: Long?, networkPresent: Boolean) {
        // Clearing first lets arm schedule again even if the old handle does not yet report done.
        cancel()
        arm(leftMs, networkPresent)
    }

    /** Есть ли ожидающий (не сработавший) таймер. */
    val pending: Boolean get() { val p = task; return p != null && !p.done }

    interface Handle {
        fun cancel()
        val done: Boolean
    }
}
