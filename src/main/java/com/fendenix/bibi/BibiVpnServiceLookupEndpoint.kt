/*
 * Wraps BibiVpnService.lookup as a function value; the bypass adapter forwards to this same
 * method.
 */
package com.fendenix.bibi

import java.net.InetAddress

internal class BibiVpnServiceLookupEndpoint(private val service: BibiVpnService) :
    (String) -> Array<InetAddress> {
    override fun invoke(host: String): Array<InetAddress> = service.lookup(host)
}
