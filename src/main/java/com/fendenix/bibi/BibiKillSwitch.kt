package com.fendenix.bibi

/**
 * Логика kill-switch: отсчёт оффлайна до оповещения ([alertAfterMs]) и остаток потолка удержания,
 * в который время без сети не входит. Чистая логика: время передаётся аргументами.
 */
class BibiKillSwitch(private val alertAfterMs: Long = ALERT_AFTER_MS) {
  private var outageSince: Long? = null
  private var alerted = false
  // Пока сети нет, отсчёт удержания стоит на паузе.
  private var networkAbsent = false
  private var pausedSince: Long? = null
  private var pausedTotalMs = 0L

  /**
   * Задержка до оповещения от начала оффлайна; при повторных вызовах до [onUp] – null.
   */
  fun alertDelayMs(now: Long): Long? {
    if (alerted) return null
    alerted = true
    // Called before onOutage, now becomes the outage start and the full delay is returned.
    val since = outageSince ?: now.also { outageSince = it }
    // Example: alertAfterMs 60000 and an outage 45000 ms old gives 15000. Past 60000 it gives 0.
    return maxOf(0L, alertAfterMs - (now - since))
  }

  /**
   * Остаток потолка удержания [capMs] без учёта пауз без сети; null – оффлайна не было.
   */
  fun holdLeftMs(now: Long, capMs: Long): Long? =
    outageSince?.let {
      val paused = pausedTotalMs + (pausedSince?.let { p -> now - p } ?: 0L)
      // Example: cap 60000, 90000 ms since the outage, 40000 of them without network: 60000 -
      // 50000 = 10000.
      maxOf(0L, capMs - (now - it - paused))
    }

  /** Обновить наличие сети: без сети начинается пауза, с сетью пауза закрывается. */
  fun onNetwork(present: Boolean, now: Long) {
    networkAbsent = !present
    // Before an outage only the flag is kept; onOutage opens the pause if the network is already
    // absent.
    if (outageSince == null) return
    // Repeated "absent" calls do not move the pause start.
    if (!present && pausedSince == null) pausedSince = now
    if (present) {
      pausedSince?.let { pausedTotalMs += now - it }
      pausedSince = null
    }
  }

  /**
   * Начало оффлайна; повторные вызовы отметку не сдвигают.
   */
  fun onOutage(now: Long) {
    if (outageSince == null) {
      outageSince = now
      if (networkAbsent) pausedSince = now
    }
  }

  fun onUp() {
    // networkAbsent is kept, since it tracks the network independently of any outage.
    outageSince = null
    alerted = false
    pausedSince = null
    pausedTotalMs = 0L
  }

  companion object {
    const val ALERT_AFTER_MS = 60_000L

    /** Остаток потолка меньше этого считается исчерпанным. */
    const val MIN_HOLD_START_MS = 1_000L

    /** Потолок исчерпан (null – потолка нет). */
    fun capReached(leftMs: Long?): Boolean = leftMs != null && leftMs < MIN_HOLD_START_MS

    /**
     * Бюджет старта: собственный, ограниченный остатком потолка; null – потолок исчерпан.
     */
    fun startBudgetMs(leftMs: Long?, ownBudgetMs: Long): Long? = if (leftMs == null) {
      ownBudgetMs
    } else if (leftMs < MIN_HOLD_START_MS) {
      null
    } else {
      // Example: own budget 30000 with 5000 left gives 5000. With 800 left the result is null.
      minOf(ownBudgetMs, leftMs)
    }
  }
}
