package com.fendenix.bibi

import java.util.Base64

/**
 * Сборка текстового UAPI-конфига (строки `ключ=значение`) для интерфейса
 * и одного серверного пира с параметрами обфускации.
 *
 * Без Android-зависимостей — модульный тест.
 */
object AwgUapi {
    /**
     * Subclass of IllegalArgumentException, so callers catching that type also catch every
     * validation failure here.
     */
    class InvalidParams(reason: String) : IllegalArgumentException(reason)

    /** Весь IPv4-трафик идёт через туннель. */
    const val ALLOWED_IPV4 = "0.0.0.0/0"

    private val HEX = "0123456789abcdef".toCharArray()

    /** Допустимые ключи специальных пакетов обфускации. */
    private val SPECIAL_KEYS = setOf("i1", "i2", "i3", "i4", "i5")

    private fun hex(bytes: ByteArray): String {
        val s = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            // The mask turns a signed byte into 0..255 before splitting it into nibbles; for
            // example byte -1 gives 255, written as "ff".
            s.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return s.toString()
    }

    /** base64 (стандартный или base64url, с паддингом/без) → 32 байта (ключ). */
    fun decodeKey(b64: String, name: String): ByteArray {
        // Mapping '-' and '_' lets the standard decoder also read base64url; that decoder does not
        // require '=' padding.
        val std = b64.trim().replace('-', '+').replace('_', '/')
        val raw = try {
            Base64.getDecoder().decode(std)
        } catch (e: IllegalArgumentException) {
            // The message names the field only, never the rejected text.
            throw InvalidParams("$name не base64")
        }
        require32(raw, name)
        return raw
    }

    /** Приватный ключ клиента (base64) → 32 байта. */
    fun decodeClientKey(b64: String): ByteArray = decodeKey(b64, "privateKey")

    private fun require32(bytes: ByteArray, name: String) {
        if (bytes.size != 32) throw InvalidParams("$name должен быть 32 байта")
    }

    private fun line(s: StringBuilder, key: String, value: String) {
        s.append(key).append('=').append(value).append('\n')
    }

    /**
     * Проверка параметров обфускации; при нарушении бросает [InvalidParams].
     */
    fun validate(o: AwgObfuscation) {
        if (o.jc < 0) throw InvalidParams("jc вне диапазона")
        if (o.jmin < 0 || o.jmax < 0 || o.jmin > o.jmax) throw InvalidParams("jmin/jmax вне диапазона")
        if (o.s1 !in 0..65535 || o.s2 !in 0..65535) throw InvalidParams("s1/s2 вне диапазона")
        for (h in listOf(o.h1, o.h2, o.h3, o.h4)) {
            // The uint32 range is 0..4294967295; 4294967296 is 2^32.
            if (h < 0L || h >= 4294967296L) throw InvalidParams("h1–h4 вне диапазона uint32")
        }
        // Fewer than four set entries means at least two h values are equal.
        if (setOf(o.h1, o.h2, o.h3, o.h4).size != 4) throw InvalidParams("h1–h4 должны различаться")
        // A newline or other control character in a value would end the line and start a new key
        // in the output.
        for ((k, v) in o.special) {
            // Только известные ключи, не длиннее 2048 символов и без управляющих символов.
            if (k !in SPECIAL_KEYS || v.length > 2048 || v.any { it < ' ' || it == '\u007f' }) {
                throw InvalidParams("$k недопустим")
            }
        }
    }

    /**
     * UAPI-конфиг интерфейса с заменой пиров на один серверный пир.
     *
     * @param privateKey   32 байта
     * @param peer         параметры серверного пира и обфускации
     * @param endpointIp   резолвленный адрес endpoint'а (IPv6 берётся в скобки)
     * @param endpointPort порт endpoint'а (1..65535)
     */
    fun build(privateKey: ByteArray, peer: AwgPeerParams,
              endpointIp: String, endpointPort: Int): String {
        require32(privateKey, "private_key")
        val serverPub = decodeKey(peer.serverPublicKeyB64, "serverPublicKey")
        // A null or empty preshared key means no preshared_key line is written.
        val psk = peer.presharedKeyB64?.takeIf { it.isNotEmpty() }
            ?.let { decodeKey(it, "presharedKey") }
        validate(peer.obfuscation)
        if (endpointPort !in 1..65535) throw InvalidParams("недопустимый порт узла")
        if (peer.persistentKeepalive !in 0..65535) throw InvalidParams("недопустимый keepalive")

        val o = peer.obfuscation
        // Any colon is taken as IPv6: "2001:db8::1" and 51820 give "[2001:db8::1]:51820".
        val endpoint = if (':' in endpointIp) "[$endpointIp]:$endpointPort"
        else "$endpointIp:$endpointPort"

        val s = StringBuilder()
        line(s, "private_key", hex(privateKey))
        // Interface keys must all come before public_key, which opens the peer section; every
        // later line applies to that peer.
        line(s, "replace_peers", "true")
        line(s, "jc", o.jc.toString())
        line(s, "jmin", o.jmin.toString())
        line(s, "jmax", o.jmax.toString())
        line(s, "s1", o.s1.toString())
        line(s, "s2", o.s2.toString())
        line(s, "h1", o.h1.toString())
        line(s, "h2", o.h2.toString())
        line(s, "h3", o.h3.toString())
        line(s, "h4", o.h4.toString())
        o.special.forEach { (k, v) -> line(s, k, v) }
        line(s, "public_key", hex(serverPub))
        psk?.let { line(s, "preshared_key", hex(it)) }
        line(s, "endpoint", endpoint)
        line(s, "persistent_keepalive_interval", peer.persistentKeepalive.toString())
        // Clears the peer's earlier allowed IPs, so only the route below remains.
        line(s, "replace_allowed_ips", "true")
        line(s, "allowed_ip", ALLOWED_IPV4)

        return s.toString()
    }
}
