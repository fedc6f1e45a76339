package com.fendenix.bibi

/**
 * Отбор адресов для обхода туннеля: из результатов резолва берутся только
 * публичные IPv4-адреса, без повторов, с пределом для адресов, полученных из имён.
 */
object BibiBypassAddresses {
    /** Предел числа адресов, полученных из имён (не из IPv4-литералов). */
    const val MAX_FROM_NAMES = 16

    /**
     * `[from, [ipv4,...]]` → дедуплицированный список публичных v4 IP. Адреса из
     * IPv4-литералов берутся все, из имён — не более [MAX_FROM_NAMES].
     */
    fun select(resolved: List<Pair<String, List<String>>>): List<String> {
        val out = ArrayList<String>()
        var fromNameIps = 0
        for ((from, ips) in resolved) {
            // Whether an entry is a literal is judged by its source string, not by each resolved
            // address.
            val isLiteral = isIPv4Literal(from)
            for (ip in ips) {
                if (!isPublicIPv4(ip)) continue
                // Duplicates are skipped before counting, so a repeated address does not use up
                // the quota for names.
                if (ip in out) continue
                if (!isLiteral) {
                    // continue, not break: later literal entries still add their addresses after
                    // the quota is reached.
                    if (fromNameIps >= MAX_FROM_NAMES) continue
                    fromNameIps++
                }
                out.add(ip)
            }
        }
        return out
    }

    fun isIPv4Literal(s: String): Boolean = octets(s) != null

    fun isPublicIPv4(s: String): Boolean {
        val o = octets(s) ?: return false
        val a = o[0]; val b = o[1]
        return when {
            a == 0 || a == 10 || a == 127 -> false // 0/8, 10/8, loopback
            a >= 224 -> false                      // multicast/reserved
            a == 169 && b == 254 -> false          // link-local
            a == 172 && b in 16..31 -> false       // 172.16/12
            a == 192 && b == 168 -> false          // 192.168/16
            a == 100 && b in 64..127 -> false      // CGNAT 100.64/10
            a == 198 && (b == 18 || b == 19) -> false // benchmarking 198.18/15
            else -> true
        }
    }

    /** 4 октета строгого dotted-quad, либо null. */
    private fun octets(s: String): List<Int>? {
        val parts = s.split('.')
        if (parts.size != 4) return null
        // Rejects empty parts, leading zeros such as "010" and values over 255; "1.2.3" has
        // already failed the part count.
        return parts.map { p ->
            if (p.isEmpty() || p.length > 3 || (p.length > 1 && p[0] == '0') ||
                !p.all { it in '0'..'9' }
            ) return null
            val n = p.toInt()
            if (n > 255) return null
            n
        }
    }
}
