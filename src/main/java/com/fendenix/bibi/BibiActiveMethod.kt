package com.fendenix.bibi

import android.content.Context
import org.json.JSONObject

/**
 * Хранение активного метода в SharedPreferences.
 *
 * Формат значения: JSON `{ methodId, index, switchedAt, reason }`.
 */
object BibiActiveMethod {
    private const val PREFS = "bibi.vpn"
    /** Ключ активного метода в SharedPreferences. */
    const val KEY = "bibi.activeMethod"

    /** Стереть активный метод. */
    fun clear(context: Context) {
        // apply removes the value in memory at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }

    /** Прочитать активный метод (JSON); если не записан — null. */
    fun read(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    /** Записать активный метод (синхронно, через commit). */
    fun write(context: Context, methodId: String, index: Int, reason: String) {
        // switchedAt is wall-clock time, so changes to the device clock shift it.
        val json = JSONObject()
            .put("methodId", methodId)
            .put("index", index)
            .put("switchedAt", System.currentTimeMillis())
            .put("reason", reason)
            .toString()
        // commit blocks the calling thread until the value is written to disk.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json).commit()
    }
}
