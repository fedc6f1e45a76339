/*
 * Adapts BibiVpnService.closeQuietly into a function value that passes each ParcelFileDescriptor
 * straight through.
 */
package com.fendenix.bibi

import android.os.ParcelFileDescriptor

internal class BibiVpnServiceCloseQuietly(private val service: BibiVpnService) :
    (ParcelFileDescriptor) -> Unit {
    override fun invoke(descriptor: ParcelFileDescriptor) = service.closeQuietly(descriptor)
}
