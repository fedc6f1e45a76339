package com.fendenix.bibi

/**
 * Decides when the current Bibi method should be switched.
 *
 * The tick passes raw observations only:
 *  - [onTraffic]/[onNetworkChanged]/[onPathCheck]/[onOutageProof]/[onNoNetwork]/[onStatus];
 * and asks:
 *  - [pathCheckDue]/[silentTooLong]/[shouldSwitch]/[nextDecisionAt] and [isUp].
 * The observation cadence stays with the tick, which also owns the clock. Time is passed in, so the
 * class is deterministic and unit-testable (no Android/coroutines).
 */
class BibiMethodWatchdog(private val switchAfterMs: Long) {
    /**
     * Checks wait at least 5 s or half the switch delay: 20 s gives 10 s, and 5 s gives 5 s rather
     * than 2.5 s.
     */
    private val checkAfterMs = maxOf(MIN_CHECK_AFTER_MS, switchAfterMs / 2)
    private var up = false
    private var starting = false
    private var downSince: Long? = null
    private var freshMethod = true
    private var lastRx: Long? = null
    private var segmentRx = 0L
    private var segmentStartedAt = 0L
    private var noDataUps = 0
    private var lastTxSample: Long? = null
    private var lastRxSample: Long? = null
    private var lastSendAt: Long? = null
    private var cleanUpSince: Long? = null
    private var outageMark: Long? = null
    private var outageMs = 0L
    private var outageRx = 0L
    private var outagePaused = false
    private var proofFailures = 0
    private var lastProofAt = 0L
    private var lastCheckAt = 0L

    /** Path checks answered while demand was still waiting for inbound data. */
    fun checksAnsweredWithoutData(): Int = answeredChecksWithoutData
    /** Path checks that failed since the last sign of life. */
    fun failedPathChecks(): Int = failedChecks

    /** A path check failed on the current network. */
    private var failedOnThisNetwork = false
    /** The tunnel went down after a path check had failed on the current network. */
    private var pathFailedBeforeDown = false

    /** Wake and recent network changes need time to settle before checks run. */
    private var wakeQuietUntil = 0L
    private var quietUntil = 0L

    /** Answered path checks while demand is still waiting for inbound data. */
    private var answeredChecksWithoutData = 0
    private var failedChecks = 0
    /** When the last renew succeeded on the current life. */
    private var renewedAt: Long? = null
    /** The demand whose renew failed; it gets no second renew. */
    private var renewFailedFor: Long? = null
    private var guardSwitches = 0

    /** Start of outgoing demand still awaiting inbound data. Small sends do not open this window; a
        sign of life closes it. */
    private var demandSince: Long? = null
    private val unansweredTx = ArrayDeque<Pair<Long, Long>>()
    private var rxSinceDemand = 0L
    /** When the current suspicion began. */
    private var suspectedSince: Long? = null

    /** Whether the last [silentTooLong] verdict came from the data guard. */
    private var silentByDataGuard = false

    fun lastSilentByDataGuard(): Boolean = silentByDataGuard

    /** A path check failed and no sign of life has cleared it since. */
    private var suspected = false
    /** Set by the caller; [renewDue] never fires while this is false. */
    @Volatile
    var canRenew: Boolean = false
    /** Set by the caller; lets [renewDue] fire after one failed check. */
    @Volatile
    var single: Boolean = false

    /** Earliest time a pending decision may become due, ignoring the wake quiet window. */
    private fun decisionAt(): Long? {
        if (starting) return null
        // A down method is due one switch delay after the down clock started. With no down clock
        // there is no decision.
        if (!up) return downSince?.plus(switchAfterMs)
        demandSince?.let { since ->
            val dataDue = if (answeredChecksWithoutData >= ANSWERED_CHECKS_BEFORE_SWITCH) {
                since + dataGuardMs()
            } else {
                val renewed = renewedAt
                if (renewed != null && failedChecks == 0) {
                    // After a renew, the next check waits a full check delay from the renew, and
                    // never falls inside the network quiet window.
                    maxOf(renewed + checkAfterMs, quietUntil)
                } else if (failedChecks == 0 && answeredChecksWithoutData > 0) {
                    maxOf(lastCheckAt + CHECK_SPACING_MS, quietUntil)
                } else if (failedChecks == 0) {
                    maxOf(since + checkAfterMs, quietUntil)
                } else {
                    // Once a check has failed, switching waits the full switch delay from demand
                    // start, but never comes before the next check slot.
                    maxOf(since + switchAfterMs, lastCheckAt + CHECK_SPACING_MS)
                }
            }
            // A suspicion is due at its start + switch delay + 10 s grace. The earlier of this and
            // the data deadline wins.
            val suspectedDue = suspectedSince?.takeIf { suspected }?.let {
                it + switchAfterMs + SUSPECT_GRACE_MS
            }
            return suspectedDue?.let { minOf(dataDue, it) } ?: dataDue
        }
        outageMark?.let {
            // Proof spacing doubles per failure and stops at two steps: 5 s, 10 s, then 20 s.
            return maxOf(lastProofAt + proofSpacingMs(), quietUntil, lastCheckAt + CHECK_SPACING_MS)
        }
        return null
    }

    private fun endOutage() {
        proofFailures = 0
        outageMark = null
        outageMs = 0
        outageRx = 0
        outagePaused = false
    }

    private fun dataGuardMs() = switchAfterMs + DATA_GUARD_EXTRA_MS
    /**
     * Tun counters carry only user traffic, so 1 KiB proves an outage is over; tunnel counters
     * need 8 KiB.
     */
    private fun outageProofBytes() = if (rxFromTun) LIFE_MIN_RX_BYTES else DATA_PROOF_BYTES
    private fun proofSpacingMs() = PROOF_SPACING_MS shl minOf(proofFailures, PROOF_BACKOFF_STEPS)
    private fun wakeQuiet(now: Long) = now < wakeQuietUntil

    private fun noteUp(now: Long): Boolean {
        // The first up of a method, or one with no prior segment, always counts zero.
        val ups = noDataUps(noDataUps, segmentRx, now - segmentStartedAt, freshMethod || segmentStartedAt == 0L)
        noDataUps = ups
        freshMethod = false
        segmentStartedAt = now
        segmentRx = 0L
        // The counter restarts after a trigger, so the next trigger needs another two data-less
        // ups.
        if (ups < NO_DATA_UPS_BEFORE_SWITCH) return false
        noDataUps = 0
        return true
    }

    /** Clears dead-path evidence after a sign of life; a proven one also ends the outage. */
    private fun onLife(proven: Boolean, now: Long) {
        // Keeps the earliest clean-up time so the 180 s proof is not pushed back by each sign of
        // life.
        if (up && cleanUpSince == null) cleanUpSince = now
        demandSince = null
        answeredChecksWithoutData = 0
        renewedAt = null
        unansweredTx.clear()
        failedChecks = 0
        failedOnThisNetwork = false
        suspected = false
        suspectedSince = null
        rxSinceDemand = 0
        // An unproven sign of life ends the outage only once enough bytes arrived during it.
        if (outageMark != null && (proven || outageRx >= outageProofBytes())) endOutage()
    }

    /** Ends the outage once the method has stayed up without failed checks for [DATA_PROOF_MS]. */
    private fun closeOutageIfCleanUp(now: Long) {
        val clean = cleanUpSince ?: return
        if (outageMark != null && up && failedChecks == 0 && now - clean >= DATA_PROOF_MS) endOutage()
    }

    /** Accrue unproven-outage time and pause it when the network is physically absent. */
    private fun noteOutageTime(now: Long, hasNetwork: Boolean) {
        val mark = outageMark ?: return
        // Paused stretches are skipped, and a clock that went backwards adds nothing.
        if (!outagePaused && now > mark) outageMs += now - mark
        // Moving the mark forward on every call keeps any stretch from being counted twice.
        outageMark = now
        outagePaused = !hasNetwork
    }

    val isUp get() = up

    /** Down, or a path check failed since the last sign of life. */
    fun looksDead(): Boolean = !up || suspected

    /** Soonest time a decision may become due, not before the wake quiet window ends. */
    fun nextDecisionAt(): Long? = decisionAt()?.let { maxOf(it, wakeQuietUntil) }

    /** Whether the guard has switched at least once per method since the last reset. */
    fun guardCircleDone(methods: Int): Boolean = methods > 0 && guardSwitches >= methods

    fun noteGuardSwitch() { guardSwitches++ }

    fun resetGuardCircle() { guardSwitches = 0 }

    /** One tick's byte counters. The first sample after a reset, or a counter that went backwards,
     *  only sets the baseline. */
    fun onTraffic(tx: Long, rx: Long, now: Long, rxIsTun: Boolean = false) {
        rxFromTun = rxIsTun
        val prevTx = lastTxSample
        val prevRx = lastRxSample
        lastTxSample = tx
        lastRxSample = rx
        if (prevTx == null || prevRx == null || tx < prevTx || rx < prevRx) return
        // The value is used as a minimum: a tick counts as an answer at 512 bytes on tun counters,
        // or 64 bytes otherwise.
        val rxPulseMax = if (rxIsTun) ANSWER_MIN_TUN_RX_BYTES else RX_PULSE_MAX_BYTES
        val answerPulse = rx - prevRx >= rxPulseMax
        if (answerPulse) {
            unansweredTx.clear()
            // An answer pulse does not close demand while failed or answered-without-data checks
            // are on record. Only a full sign of life clears those.
            if (!suspected && answeredChecksWithoutData == 0) {
                demandSince = null
                rxSinceDemand = 0
            }
        }
        // On tun counters, received amounts below the pulse size are ignored entirely.
        if (rx > prevRx && (!rxIsTun || rx - prevRx >= rxPulseMax)) {
            val rxDelta = rx - prevRx
            outageRx += rxDelta
            rxSinceDemand += rxDelta
            // 1 KiB since demand began is a sign of life. Returning here keeps this tick's sends
            // from opening new demand.
            if (rxSinceDemand >= LIFE_MIN_RX_BYTES) {
                guardSwitches = 0
                onLife(false, now)
                return
            }
            if (outageMark != null && outageRx >= outageProofBytes()) endOutage()
        }
        closeOutageIfCleanUp(now)
        if (tx > prevTx) lastSendAt = now
        // Sends in the same tick as an answer are treated as answered and never queued.
        if (tx > prevTx && !answerPulse) {
            unansweredTx.addLast(now to tx - prevTx)
            // Sends older than 15 s fall out of the window. Pruning only runs when a new send is
            // added.
            while (unansweredTx.isNotEmpty() && now - unansweredTx.first().first > DEMAND_WINDOW_MS) unansweredTx.removeFirst()
            if (demandSince == null && unansweredTx.sumOf { it.second } >= DEMAND_MIN_TX_BYTES) {
                // Demand is dated from the oldest queued send, not from when the 512-byte total
                // was reached.
                demandSince = unansweredTx.first().first
                rxSinceDemand = 0
                answeredChecksWithoutData = 0
                renewedAt = null
            }
        }
    }
    private var rxFromTun = false

    /** The network changed: start a quiet window and reset per-network check state. */
    fun onNetworkChanged(now: Long) {
        // Accrues outage time up to the change, counting it as time with a network.
        noteOutageTime(now, true)
        // An active quiet window is not restarted.
        if (now >= quietUntil) quietUntil = now + QUIET_AFTER_NETWORK_CHANGE_MS
        failedChecks = 0
        failedOnThisNetwork = false
        pathFailedBeforeDown = false
        guardSwitches = 0
        answeredChecksWithoutData = 0
        renewedAt = null
        renewFailedFor = null
    }

    /** The network is gone: drop pending check evidence and pause the outage clock. */
    fun onNoNetwork(now: Long) {
        // Losing the network restarts the down clock of a down method.
        if (!up) downSince = now
        pathFailedBeforeDown = false
        demandSince = null
        answeredChecksWithoutData = 0
        renewedAt = null
        unansweredTx.clear()
        failedChecks = 0
        failedOnThisNetwork = false
        suspected = false
        suspectedSince = null
        noteOutageTime(now, false)
    }

    /** Starts an outage unless one is already running. */
    fun onOutage(now: Long) {
        if (outageMark == null) {
            outageMark = now
            outageMs = 0
            outageRx = 0
            outagePaused = false
        }
    }

    /** Records an outage proof attempt. @return true if it ended the outage */
    fun onOutageProof(ok: Boolean?, now: Long): Boolean {
        lastProofAt = now
        // An attempt with no result moves the spacing clock but adds no failure. A success only
        // ends the outage while up.
        if (ok == false) proofFailures++
        if (ok == true && up && outageMark != null) {
            endOutage()
            return true
        }
        return false
    }

    /** The phone/app woke from sleep. Allow one full grace window before blaming the method, and drop
        pending check evidence. */
    fun onDeviceWake(now: Long) {
        wakeQuietUntil = now + WAKE_QUIET_MS
        demandSince = null
        answeredChecksWithoutData = 0
        renewedAt = null
        unansweredTx.clear()
        failedChecks = 0
        failedOnThisNetwork = false
        suspected = false
        suspectedSince = null
        rxSinceDemand = 0
    }

    /** A new method is starting: reset all per-life state. */
    fun onMethodStarting() {
        // Outage state, proof backoff, guard switches and quiet windows are not reset here, so
        // they carry over to the new method.
        starting = true
        up = false
        downSince = null
        freshMethod = true
        noDataUps = 0
        segmentRx = 0
        lastRx = null
        cleanUpSince = null
        lastTxSample = null
        lastRxSample = null
        demandSince = null
        answeredChecksWithoutData = 0
        renewedAt = null
        lastSendAt = null
        unansweredTx.clear()
        failedChecks = 0
        failedOnThisNetwork = false
        pathFailedBeforeDown = false
        suspected = false
        suspectedSince = null
        // A zero last check lets the new method's first check skip the spacing wait.
        lastCheckAt = 0
    }

    /** The method has started. The down clock starts here rather than at method selection, so
     *  startup cannot eat the switch-after budget. */
    fun onMethodStarted(now: Long) {
        starting = false
        // If UP already arrived, the down clock is not started.
        if (!up) downSince = now
    }

    /** Feed one tick's status into the per-life state machine.
     *  @return true on an UP edge that completes [NO_DATA_UPS_BEFORE_SWITCH] ups without data in a row */
    fun onStatus(status: BibiTunnelStatus, now: Long): Boolean = when (status) {
        BibiTunnelStatus.UP -> {
            // Only a down-to-up edge counts toward the no-data ups.
            val wasUp = up
            up = true
            downSince = null
            pathFailedBeforeDown = false
            if (!wasUp) cleanUpSince = now
            !wasUp && noteUp(now)
        }
        BibiTunnelStatus.ESTABLISHING,
        BibiTunnelStatus.HANDSHAKE_OK -> {
            // Each DOWN after UP restarts the down clock.
            if (up || downSince == null) downSince = now
            // A failed check on this network just before going down lets [shouldSwitch] fire at
            // once.
            if (up && suspected && failedOnThisNetwork) pathFailedBeforeDown = true
            up = false
            cleanUpSince = null
            demandSince = null
            answeredChecksWithoutData = 0
            renewedAt = null
            unansweredTx.clear()
            failedChecks = 0
            failedOnThisNetwork = false
            suspected = false
            suspectedSince = null
            false
        }
        // Unlike ESTABLISHING, this starts no down clock and keeps the check evidence.
        BibiTunnelStatus.FAILED, BibiTunnelStatus.DOWN -> {
            up = false
            cleanUpSince = null
            false
        }
    }

    /** Result of a path check; `null` means no result. An answer while sending and without inbound data
     *  only counts as an answered check. */
    fun onPathCheck(ok: Boolean?, now: Long, carriesData: Boolean = false) {
        // A missing result leaves even the check spacing clock alone.
        if (ok == null) return
        lastCheckAt = now
        if (ok && carriesData) {
            guardSwitches = 0
            onLife(true, now)
            return
        }
        if (!ok) {
            failedChecks++
            failedOnThisNetwork = true
            // Suspicion is dated from the first failure, so repeated failures do not delay it.
            if (!suspected) suspectedSince = now
            suspected = true
            cleanUpSince = null
            // The outage is backdated to demand start when demand is open.
            onOutage(demandSince ?: now)
            return
        }
        val sendingNow = lastSendAt?.let { now - it <= SENDING_NOW_MS } ?: false
        // An answer is a sign of life when nothing is waiting, nothing was sent in the last 6 s,
        // or 1 KiB already arrived.
        if (demandSince == null || !sendingNow || rxSinceDemand >= LIFE_MIN_RX_BYTES) {
            onLife(true, now)
            return
        }
        // The path answers but data does not. Failure evidence is cleared while demand stays open.
        answeredChecksWithoutData++
        failedChecks = 0
        failedOnThisNetwork = false
        suspected = false
        suspectedSince = null
        if (outageMark != null) endOutage()
    }

    /** A path check is due once demand has waited [checkAfterMs] and the last check is at least
     *  [CHECK_SPACING_MS] old. */
    fun pathCheckDue(now: Long, hasNetwork: Boolean): Boolean {
        if (starting || !up || !hasNetwork || now < quietUntil || wakeQuiet(now)) return false
        val since = demandSince ?: return false
        // After a renew, checks wait one check delay from it.
        renewedAt?.let { if (now - it < checkAfterMs) return false }
        // After two answered checks without data, no more checks are run and the data guard
        // decides.
        if (answeredChecksWithoutData >= ANSWERED_CHECKS_BEFORE_SWITCH) return false
        return now - since >= checkAfterMs && now - lastCheckAt >= CHECK_SPACING_MS
    }

    /** An outage proof is due while up, without demand, and spaced by the proof backoff. */
    fun outageProofDue(now: Long, hasNetwork: Boolean): Boolean =
        !starting && up && hasNetwork && now >= quietUntil && !wakeQuiet(now) && outageMark != null &&
            demandSince == null && now - lastProofAt >= proofSpacingMs() && now - lastCheckAt >= CHECK_SPACING_MS

    /** Whether the unproven outage has lasted [OUTAGE_CAP_MS] of time with a network. */
    fun outageTooLong(now: Long, hasNetwork: Boolean): Boolean {
        // Closing first keeps time after a clean proof from being added.
        closeOutageIfCleanUp(now)
        noteOutageTime(now, hasNetwork)
        return outageMark != null && outageMs >= OUTAGE_CAP_MS
    }

    fun restartOutage(now: Long) {
        // Also resets the proof backoff.
        endOutage()
        onOutage(now)
    }

    /** A renew is due at most once per demand: after an answered check without data, or after a failed
     *  check when [single] is set. */
    fun renewDue(now: Long, hasNetwork: Boolean): Boolean {
        // A set renew time limits this to one renew per demand.
        if (!canRenew || renewedAt != null || starting || !up || !hasNetwork || wakeQuiet(now)) return false
        if (demandSince == null || demandSince == renewFailedFor) return false
        return answeredChecksWithoutData >= 1 || (single && failedChecks >= 1)
    }

    /** A failed renew returns the life to ordinary checks. */
    fun onRenewFailed() {
        renewedAt = null
        renewFailedFor = demandSince
    }

    /** A renew succeeded: restart the check clock for this demand. */
    fun onRenewed(now: Long) {
        renewedAt = now
        answeredChecksWithoutData = 0
        failedChecks = 0
        // Check spacing counts from the renew.
        lastCheckAt = now
    }

    /** Adds received bytes to the current up segment; a counter that went backwards counts from zero. */
    fun onRxSample(rx: Long) {
        // Example: last 5000, now 300, adds 300.
        lastRx?.let { segmentRx += if (rx >= it) rx - it else rx }
        lastRx = rx
    }

    fun segmentRxBytes(): Long = segmentRx

    /**
     * Up, but with a failed check, an answer without data or a renew pending on this demand.
     */
    fun pathSuspect(): Boolean = up && (suspected || answeredChecksWithoutData > 0 || renewedAt != null)

    /** Whether a down method has stayed down for [switchAfterMs], or went down after a failed path
     *  check on this network. */
    fun shouldSwitch(now: Long, hasNetwork: Boolean): Boolean {
        if (starting) return false
        if (up) return false
        val down = downSince ?: return false
        if (!hasNetwork) {
            // Without a network the down clock keeps restarting.
            downSince = now
            return false
        }
        // Switches at once, without waiting for the switch delay.
        if (pathFailedBeforeDown) return true
        return now - down >= switchAfterMs
    }

    /**
     * Whether an up method has stayed silent too long after a renew, a failed path check or unanswered
     * demand. Sets [lastSilentByDataGuard] when the data guard made the decision.
     */
    fun silentTooLong(now: Long, hasNetwork: Boolean): Boolean {
        silentByDataGuard = false
        // A renew that is due takes precedence over switching.
        if (starting || !up || !hasNetwork || wakeQuiet(now) || renewDue(now, hasNetwork)) return false
        val renewed = renewedAt
        // Renew done, a check answered without data again, and one check delay has passed since
        // the renew.
        if (renewed != null && answeredChecksWithoutData >= 1 && now - renewed >= checkAfterMs) {
            silentByDataGuard = true
            return true
        }
        suspectedSince?.let {
            // Default: 20 s + 10 s = 30 s after the first failure.
            if (suspected && now - it >= switchAfterMs + SUSPECT_GRACE_MS) {
                if (failedOnThisNetwork) return true
                // Give a pending path check [PATH_CHECK_BLOCKED_MS] before switching.
                if (now - maxOf(lastCheckAt, it) >= PATH_CHECK_BLOCKED_MS) return true
            }
        }
        demandSince?.let { since ->
            if (failedChecks >= FAILED_CHECKS_BEFORE_SWITCH && now - since >= switchAfterMs) return true
            if (answeredChecksWithoutData >= ANSWERED_CHECKS_BEFORE_SWITCH && now - since >= dataGuardMs()) {
                        silentByDataGuard = true; return true }
        }
        return false
    }

    companion object {
        const val DEFAULT_SWITCH_AFTER_MS = 20_000L

        /** Clamps a configured switch delay to 5–120 s; unset or non-positive means the default. */
        fun clampSwitchAfter(value: Long?) =
            if (value == null || value <= 0) DEFAULT_SWITCH_AFTER_MS
            else value.coerceIn(5_000L, 120_000L)

        const val LIFE_MIN_RX_BYTES = 1_024L

        const val RX_PULSE_MAX_BYTES = 64L

        const val SENDING_NOW_MS = 6_000L

        const val CHECK_SPACING_MS = 3_000L
        const val PROOF_SPACING_MS = 5_000L
        const val PROOF_BACKOFF_STEPS = 2
        const val FAILED_CHECKS_BEFORE_SWITCH = 2

        const val SUSPECT_GRACE_MS = 10_000L
        const val DEMAND_MIN_TX_BYTES = 512L
        const val DEMAND_WINDOW_MS = 15_000L
        const val DATA_PROOF_MS = 180_000L
        const val OUTAGE_CAP_MS = 60_000L
        const val DATA_PROOF_BYTES = 8_192L
        const val ANSWER_MIN_TUN_RX_BYTES = 512L
        const val PATH_CHECK_BLOCKED_MS = 15_000L
        const val DATA_GUARD_EXTRA_MS = 15_000L
        const val QUIET_AFTER_NETWORK_CHANGE_MS = 10_000L
        const val WAKE_QUIET_MS = 10_000L
        const val NO_DATA_UPS_BEFORE_SWITCH = 2

        const val ANSWERED_CHECKS_BEFORE_SWITCH = 2
        const val MIN_CHECK_AFTER_MS = 5_000L

        /** Counts ups in a row whose previous life moved less than [DATA_PROOF_BYTES] within
         *  [DATA_PROOF_MS]; the first up of a method starts at zero. */
        fun noDataUps(previous: Int, segmentRx: Long, segmentMs: Long, firstUp: Boolean): Int = when {
            firstUp -> 0
            // A life that moved 8 KiB, or simply lasted 180 s, resets the count.
            segmentRx >= DATA_PROOF_BYTES || segmentMs >= DATA_PROOF_MS -> 0
            else -> previous + 1
        }

        /** Tun counters when present, otherwise the tunnel's byte counters. */
        fun sentBytes(metrics: BibiTunnelMetrics): Long = metrics.tunTxBytes ?: metrics.bytesUp
        fun receivedBytes(metrics: BibiTunnelMetrics): Long = metrics.tunRxBytes ?: metrics.bytesDown
    }
}
