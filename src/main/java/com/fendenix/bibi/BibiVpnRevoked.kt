package com.fendenix.bibi

import android.content.Context

/**
 * Durable flag that the VPN permission was revoked. [mark] writes it with a
 * synchronous `commit()`; [clear] removes it with an asynchronous `apply()`.
 */
object BibiVpnRevoked {
    private const val PREFS = "bibi.vpn"
    const val KEY = "bibi.vpnRevoked"

    fun mark(context: Context) {
        // commit() blocks until written, so the flag survives if the process dies right after
        // marking.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, true).commit()
    }

    fun clear(context: Context) {
        // apply() returns at once; isSet in this process already reads false.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY).apply()
    }

    fun isSet(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, false)
}
