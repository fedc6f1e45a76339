package com.fendenix.bibi

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Конфиг туннеля: парсит JSON конфига и проверяет его до запуска (MTU 576–1500, CIDR-адрес для
 * AmneziaWG, наличие DNS). Блок `credentials` сохраняется нетронутым и сериализуется как есть.
 */
data class BibiTunnelConfig(
    val protocol: String,
    val host: String,
    val port: Int,
    val address: String,
    val dns: List<String>,
    val mtu: Int,
    val excludedRoutes: List<String>,
    val countryCode: String?,
    val credentialsJson: String,
    val bypassHosts: List<String> = emptyList(),
    /** Дедлайн connect в миллисекундах; `null`, если не задан или вне окна 3–60 с. */
    val connectBudgetMs: Long? = null,
    /** Глушить ли QUIC. По умолчанию включено. */
    val blockQuic: Boolean = true,
    /** Package-имена приложений, исключаемых из VPN-туннеля; пустой список = «направлять всё». */
    val disallowedApps: List<String> = emptyList(),
) {
    /** Компактное представление без значений из блока `credentials`. */
    override fun toString(): String =
        "BibiTunnelConfig(protocol=$protocol, mtu=$mtu, excluded=${excludedRoutes.size})"

    companion object {
        /** Код отказа при некорректном конфиге. */
        const val CODE_BAD_CONFIG = "bad_config"

        /** MTU по умолчанию, если `tunnel.mtu` отсутствует. */
        private const val DEFAULT_MTU = 1280

        private fun bad(reason: String): BibiTunnelException =
            BibiTunnelException(CODE_BAD_CONFIG, BibiErrorClass.UNKNOWN, reason)

        private fun stringList(array: JSONArray?): List<String> {
            if (array == null) return emptyList()
            val out = ArrayList<String>(array.length())
            for (i in 0 until array.length()) {
                val v = array.optString(i)
                // Empty entries are skipped; a null or missing array yields an empty list.
                if (v.isNotEmpty()) out.add(v)
            }
            return out
        }

        /**
         * Throws BibiTunnelException with code "bad_config" on the first check that fails; checks
         * run in the order written.
         */
        fun parse(configJson: String): BibiTunnelConfig {
            val root = try {
                JSONObject(configJson)
            } catch (e: JSONException) {
                // The original JSONException is dropped, so the reason text never quotes the
                // input.
                throw bad("конфигурация не является корректным JSON")
            }

            val protocol = root.optString("protocol").takeIf { it.isNotEmpty() }
                ?: throw bad("не указан protocol")
            // The comparison is exact and case-sensitive: "AmneziaWG" is rejected.
            if (protocol != "amneziawg" && protocol != "vless-reality") {
                throw bad("неизвестный protocol")
            }

            val endpoint = root.optJSONObject("endpoint") ?: throw bad("не указан endpoint")
            val host = endpoint.optString("host").takeIf { it.isNotEmpty() }
                ?: throw bad("не указан endpoint.host")
            // A missing or non-numeric port falls back to -1, which fails the 1..65535 range
            // check.
            val port = endpoint.optInt("port", -1)
            if (port !in 1..65535) throw bad("недопустимый endpoint.port")

            val tunnel = root.optJSONObject("tunnel") ?: throw bad("не указан блок tunnel")
            val address = tunnel.optString("address")
            if (protocol == "amneziawg") {
                // tunnel.address обязателен и должен быть CIDR (`x/y`) только для AmneziaWG.
                if (address.isEmpty()) throw bad("не указан tunnel.address")
                if (!address.contains('/')) throw bad("tunnel.address должен быть в формате CIDR")
            }
            // When `tunnel.mtu` is absent, 1280 is used; it lies inside 576..1500, so it always
            // passes.
            val mtu = tunnel.optInt("mtu", DEFAULT_MTU)
            if (mtu !in 576..1500) throw bad("недопустимый tunnel.mtu")
            val dns = stringList(tunnel.optJSONArray("dns"))
            // Empty strings are filtered out first, so `"dns": [""]` counts as no DNS and is
            // rejected.
            if (dns.isEmpty()) throw bad("не указан tunnel.dns — резолвинг ушёл бы мимо туннеля")
            val excludedRoutes = stringList(root.optJSONArray("excludedRoutes"))

            val credentials = root.optJSONObject("credentials")
                ?: throw bad("не указан блок credentials")
            val countryCode = root.optString("countryCode").takeIf { it.isNotEmpty() }
            // Stored as the serialized text of the parsed object, not as the raw input slice.
            val credentialsJson = credentials.toString()

            val bypassHosts = stringList(root.optJSONArray("bypassHosts"))

            // Значение вне окна 3..60 с отбрасывается.
            val connectBudgetMs = root.optLong("connectBudgetMs", 0L)
                .takeIf { it in 3_000L..60_000L }
            val blockQuic = root.optBoolean("blockQuic", true)
            val disallowedApps = stringList(root.optJSONArray("disallowedApps"))

            return BibiTunnelConfig(
                protocol, host, port, address, dns, mtu, excludedRoutes, countryCode,
                credentialsJson, bypassHosts, connectBudgetMs, blockQuic, disallowedApps,
            )
        }
    }
}
