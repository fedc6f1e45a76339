package com.fendenix.bibi

/**
 * Picks the resolver servers for a link. Free of android.* so it runs on the
 * plain JVM.
 */
object BibiVlessDns {
    /** Fixed in-tunnel v4 resolver. */
    const val TUN_DNS = "172.19.0.2"

    /** Resolver servers for the link: for vless-reality with at least one IPv4
     *  literal in [dns], the fixed in-tunnel resolver [TUN_DNS]; otherwise
     *  [dns] unchanged. */
    fun serversFor(protocol: String, dns: List<String>): List<String> =
        if (protocol == "vless-reality" && dns.any {
                // A literal without ':' is IPv4, since IPv6 literals contain colons. One IPv4
                // entry replaces the whole list.
                AmneziaWgAdapter.isIpLiteral(it) && !it.contains(':')
            }) listOf(TUN_DNS) else dns
}
