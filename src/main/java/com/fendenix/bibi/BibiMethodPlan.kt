package com.fendenix.bibi

import org.json.JSONException
import org.json.JSONObject

/**
 * План методов подключения: список методов, активный индекс и параметры watchdog/kill-switch.
 * [parse] принимает и одиночный конфиг, и объект с массивом methods[].
 */
data class BibiMethodPlan(
  val methods: List<Method>,
  val activeIndex: Int,
  val switchAfterMs: Long,
  val killSwitch: Boolean = false,
  /** Потолок удержания при kill-switch, мс. */
  val killSwitchHoldCapMs: Long = DEFAULT_KILL_SWITCH_HOLD_CAP_MS,
) {
  data class Method(val id: String, val config: BibiTunnelConfig) {
    override fun toString(): String = "Method(${config.protocol})"
  }

  override fun toString(): String = "BibiMethodPlan(methods=${methods.map { it.config.protocol }}, active=$activeIndex)"

  /** Индекс метода для перезапуска после смены сети: [preferred], если он в пределах списка, иначе 0;
   *  null – если метод один или он уже активен. */
  fun restartAfterNetworkChange(currentIndex: Int, preferred: Int? = null): Int? {
    // An out-of-range preferred index silently falls back to 0.
    val main = if (preferred != null && preferred in methods.indices) preferred else 0
    val target = when {
      methods.size > 1 -> main
      else -> return null
    }
    // Also null when the target is already running.
    return if (currentIndex != target) target else null
  }

  companion object {
    const val DEFAULT_KILL_SWITCH_HOLD_CAP_MS = 60_000L

    /**
     * Потолок удержания из конфига: число от 15 с до 30 мин, иначе значение по умолчанию.
     */
    internal fun killSwitchHoldCap(raw: Any?): Long =
      (raw as? Number)?.toLong()?.takeIf { it in 15_000L..1_800_000L } ?: DEFAULT_KILL_SWITCH_HOLD_CAP_MS

    /** Структурное сравнение методов. */
    internal fun sameMethod(aId: String, a: BibiTunnelConfig, bId: String, b: BibiTunnelConfig): Boolean =
      aId == bId && a.protocol == b.protocol && a.host == b.host && a.port == b.port &&
        a.address == b.address && a.credentialsJson == b.credentialsJson

    /** Индекс того же метода в новом плане или null, если его там нет. */
    fun keepIndex(next: BibiMethodPlan, current: Method?): Int? =
      current?.let { c -> next.methods.indexOfFirst { sameMethod(it.id, it.config, c.id, c.config) }.takeIf { it >= 0 } }

    fun parse(configJson: String): BibiMethodPlan {
      // The root is always parsed as a single config. That result is used only when methods[] is
      // missing or empty.
      val active = BibiTunnelConfig.parse(configJson)
      val root = try { JSONObject(configJson) } catch (e: JSONException) {
        throw BibiTunnelException("bad_config", BibiErrorClass.UNKNOWN, "конфигурация не является корректным JSON")
      }
      val watchdog = root.optJSONObject("watchdog")
      // A missing watchdog object passes null to clampSwitchAfter.
      val switchAfterMs = BibiMethodWatchdog.clampSwitchAfter(watchdog?.optLong("switchAfterMs", 0L))
      // Принимаем только булево true, не строку "true".
      val killSwitch = root.optBoolean("killSwitch", false) && root.opt("killSwitch") is Boolean
      // A numeric string such as "60000" is not a Number, so the default applies.
      val holdCapMs = killSwitchHoldCap(root.opt("killSwitchHoldCapMs"))
      val arr = root.optJSONArray("methods")
      if (arr == null || arr.length() == 0) {
        // A single config becomes one method with id "0" at index 0.
        return BibiMethodPlan(listOf(Method(id = "0", config = active)), 0, switchAfterMs, killSwitch, holdCapMs)
      }
      val methods = (0 until arr.length()).map { i ->
        val o = arr.optJSONObject(i) ?: throw BibiTunnelException("bad_config", BibiErrorClass.UNKNOWN, "methods[$i] не объект")
        val cfg = o.optJSONObject("config") ?: throw BibiTunnelException("bad_config", BibiErrorClass.UNKNOWN, "methods[$i] без config")
        // An absent or empty id becomes the array position, e.g. methods[2] gets "2".
        val id = o.optString("id").ifEmpty { i.toString() }
        Method(id = id, config = BibiTunnelConfig.parse(cfg.toString()))
      }
      // methods is non-empty here, so the clamp range is valid. Example: 7 with three methods
      // gives 2, and -1 gives 0.
      val activeIndex = root.optInt("activeIndex", 0).coerceIn(0, methods.size - 1)
      return BibiMethodPlan(methods, activeIndex, switchAfterMs, killSwitch, holdCapMs)
    }
  }
}
