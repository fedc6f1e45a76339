/*
 * Wraps a scheduled cap task and its wake alarm as one cancellable BibiCapTimer.Handle.
 */
package com.fendenix.bibi

import java.util.concurrent.ScheduledFuture

class BibiVpnServiceCapHandle(
    private val future: ScheduledFuture<*>,
    private val service: BibiVpnService,
) : BibiCapTimer.Handle {
    override val done: Boolean
        get() = future.isDone
    override fun cancel() {
        // Passing false lets an already running task finish rather than interrupting it.
        future.cancel(false)
        service.cancelWakeAlarm(BibiVpnService.ACTION_CAP_ALARM, BibiVpnService.CAP_REQUEST_CODE)
    }
}
