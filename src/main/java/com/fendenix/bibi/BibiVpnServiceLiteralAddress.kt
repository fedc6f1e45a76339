/*
 * Wraps BibiVpnService.literalAddress as a name-to-addresses function, keeping its nullable result
 * unchanged.
 */
package com.fendenix.bibi

import java.net.InetAddress

internal class BibiVpnServiceLiteralAddress(private val service: BibiVpnService) :
    (String) -> Array<InetAddress>? {
    override fun invoke(name: String): Array<InetAddress>? = service.literalAddress(name)
}
