package com.fendenix.bibi

/**
 * VLESS-Reality flip-return policy as a pure state machine: callers feed it
 * observations (losses, probe results, returns) and act on its decisions.
 */
class BibiVlessReturn {
    enum class Decision { WAIT, RETURN }

    companion object {
        /** Consecutive successful probes required to return to VLESS. */
        const val SUCCESSES_TO_RETURN = 2
        /** Delay before the confirming probe after a successful one. */
        const val CONFIRM_AFTER_MS = 60_000L
        /** A VLESS lifetime survived this long counts as stable — the backoff
         *  step resets. */
        const val STABLE_AFTER_RETURN_MS = 30 * 60_000L
        /** Probe timeout. */
        const val PROBE_TIMEOUT_MS = 12_000
        /** Next-attempt spacing per step: 10m→20m→40m→60m cap. */
        val STEPS_MS = listOf(600_000L, 1_200_000L, 2_400_000L, 3_600_000L)
    }

    /** null = no return scheduled. */
    var nextAt: Long? = null
        private set

    /** Next attempt's delay = STEPS_MS[step]. */
    var step: Int = 0
        private set

    var successes = 0
        private set
    private var returnedAt: Long? = null

    /** True once the scheduled attempt is due and the device is not asleep. */
    fun due(now: Long, asleep: Boolean): Boolean {
        // While asleep, due stays false but nextAt is kept, so the attempt fires on the first
        // check after waking.
        val at = nextAt ?: return false
        return !asleep && now >= at
    }

    /** Arms a return attempt, unless one is already scheduled. */
    fun ensureScheduled(now: Long) {
        if (nextAt != null) return
        // onVlessLost closes any recorded return first, climbing the step if it was early.
        // onFallback then arms nextAt with the possibly raised delay.
        onVlessLost(now)
        onFallback(now)
    }

    /** Resets the backoff once a returned VLESS lifetime has lasted long enough. */
    fun noteStable(now: Long) {
        val ended = returnedAt
        // Resets only once per return, because returnedAt is cleared.
        if (ended != null && now - ended >= STABLE_AFTER_RETURN_MS) {
            step = 0
            returnedAt = null
        }
    }

    /** VLESS is the live link again. */
    fun onOnVless() { nextAt = null; successes = 0 }

    /** A VLESS lifetime ended. An early loss after a return climbs the backoff. */
    fun onVlessLost(now: Long) {
        val ended = returnedAt
        if (ended != null && now - ended < STABLE_AFTER_RETURN_MS)
            // Capped at index 3: 10m→20m→40m→60m, then it stays at 60m.
            step = (step + 1).coerceAtMost(STEPS_MS.size - 1)
        returnedAt = null
    }

    /** A return to VLESS happened at [now]. */
    fun onReturned(now: Long) {
        returnedAt = now; nextAt = null; successes = 0
    }

    /** Arms the next attempt one step ahead. */
    fun onFallback(now: Long) { nextAt = now + stepMs(); successes = 0 }

    fun stepMs(): Long = STEPS_MS[step]

    /** Records a probe result; RETURN after enough consecutive successes. */
    fun onProbe(ok: Boolean, now: Long): Decision {
        if (!ok) {
            successes = 0
            // A failed probe ends the streak and waits a full step delay, not CONFIRM_AFTER_MS.
            nextAt = now + stepMs()
            return Decision.WAIT
        }
        successes++
        return if (successes >= SUCCESSES_TO_RETURN) {
            // Two consecutive successes are needed. An ok probe at t leaves successes 1 and next
            // at t+60s; a second ok returns RETURN.
            successes = 0; nextAt = null; Decision.RETURN
        } else {
            nextAt = now + CONFIRM_AFTER_MS; Decision.WAIT
        }
    }
}
