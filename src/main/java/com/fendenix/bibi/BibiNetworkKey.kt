package com.fendenix.bibi

/**
 * Canonical identity of a network.
 *
 *  - **wifi** — keyed by SSID; with an unknown SSID by gateway and prefix; `null` without either.
 *  - **cellular** — keyed by operator, or `cell:?` when it is unknown.
 *  - **other transports** — keyed by gateway; `null` without one.
 *
 * Pure: no ConnectivityManager is needed.
 */
object BibiNetworkKey {
    const val WIFI = "wifi"
    const val CELLULAR = "cell"
    const val OTHER = "other"
    private const val UNKNOWN_SSID = "<unknown ssid>"

    /**
     * @param transport [WIFI], [CELLULAR], [OTHER] or another transport code
     * @param ssid      WifiInfo.getSSID() verbatim (with or without quotes), `null` — unknown
     * @param gateway   default gateway, if known
     * @param prefix    prefix of the interface address, if known
     * @return the key, or `null` when the network cannot be identified
     */
    fun of(
        transport: String,
        ssid: String?,
        operator: String?,
        gateway: String?,
        prefix: String?,
    ): String? {
        // Quotes are stripped from both ends. The platform's "<unknown ssid>" placeholder and
        // blank names count as unknown.
        val normalizedSsid = ssid?.trim('"')?.takeUnless { it.isBlank() || it == UNKNOWN_SSID }
        // SSID, gateway and prefix are ignored for cellular, and this never returns null.
        if (transport == CELLULAR) {
            // Keyed by operator, not gateway.
            val carrier = operator?.takeIf(String::isNotBlank)
            return if (carrier != null) "cell:$carrier" else "cell:?"
        }
        if (transport == WIFI) {
            return when {
                normalizedSsid != null -> "wifi:ssid:$normalizedSsid"
                // An unknown prefix is written as "?", so the same gateway with and without a
                // known prefix gives different keys.
                gateway != null -> "wifi:gw:$gateway/${prefix ?: "?"}"
                else -> null
            }
        }
        // The transport code is used verbatim, and the prefix is ignored.
        if (gateway != null) return "$transport:gw:$gateway"
        return null
    }
}
