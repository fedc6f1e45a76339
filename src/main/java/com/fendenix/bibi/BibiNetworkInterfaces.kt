package com.fendenix.bibi

/**
 * One formatter for interface addresses, so every place that compares them gets the same text.
 */
object BibiNetworkInterfaces {
    /** IPv4 `address/prefix`, or `null` for anything that is not a plain dotted quad with a prefix of
     *  0–32. Zoned (`%`) and IPv6 (`:`) spellings are refused. */
    @JvmStatic
    fun ipv4Cidr(hostAddress: String?, prefixLength: Int): String? {
        // Prefix outside 0–32 is refused before the address is looked at.
        if (hostAddress == null || prefixLength !in 0..32) return null
        if ('%' in hostAddress || ':' in hostAddress || !isDottedQuad(hostAddress)) return null
        return "$hostAddress/$prefixLength"
    }

    /** Exactly four decimal octets of 0–255 without leading zeros. */
    private fun isDottedQuad(value: String): Boolean {
        var index = 0; var octets = 0; var digitsInOctet = 0; var octet = 0
        while (index < value.length) {
            val character = value[index]
            when {
                character == '.' -> {
                    // Counts dots. An empty octet, a leading dot or a fourth dot fails.
                    if (digitsInOctet == 0 || ++octets > 3) return false
                    digitsInOctet = 0; octet = 0
                }
                character in '0'..'9' -> {
                    // "0" is accepted but "01" is not, because a second digit after a zero is
                    // refused.
                    if (++digitsInOctet > 1 && octet == 0) return false
                    if (digitsInOctet > 3) return false
                    octet = octet * 10 + (character - '0')
                    if (octet > 255) return false
                }
                else -> return false
            }
            index++
        }
        // Exactly three dots and a non-empty last octet, so "1.2.3." fails.
        return octets == 3 && digitsInOctet > 0
    }
}
