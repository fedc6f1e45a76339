package com.fendenix.bibi

/**
 * Rebind sequence for a network change.
 *
 * Sequence:
 *
 *   1. [Steps.rebind] - re-bind the tunnel's sockets.
 *   2. [Steps.socketV4] - read back the new v4 socket.
 *      Reject if < 0.
 *   3. [Steps.protect] - protect the new v4 socket.
 *   4. [Steps.socketV6] - read back the v6 socket; < 0 means there is
 *      none, which is fine.
 *   5. [Steps.protect] - protect the v6 socket if present.
 *   6. [Steps.kick] - nudge the tunnel.
 *
 * Each step short-circuits to a typed [Outcome] so the caller can
 * report the specific failure mode.
 */
object AwgSocketRebind {
    /**
     * socketV6 has no failure outcome: a missing v6 socket is normal, so only protecting one that
     * exists can fail.
     */
    enum class Outcome {
        /** Sequence completed. */
        OK,

        /** The rebind call returned a negative result. */
        REBIND_FAILED,

        /** No v4 socket present after the rebind. */
        NO_SOCKET,

        /** Protecting the v4 socket failed. */
        PROTECT_FAILED,

        /** Protecting the present v6 socket failed. */
        PROTECT_V6_FAILED,
    }

    /** The native calls and `protect()` that the sequence drives. */
    interface Steps {
        /** Mirror of [AwgNative.rebind]. Negative on failure. */
        fun rebind(): Int

        /** Mirror of [AwgNative.socketV4]. Negative when no v4 socket. */
        fun socketV4(): Int

        /** Mirror of [AwgNative.socketV6]. Negative when no v6 socket. */
        fun socketV6(): Int

        /** Protect [socketFd] from the VPN; false on failure. */
        fun protect(socketFd: Int): Boolean

        /** Mirror of [AwgNative.kick]. */
        fun kick()
    }

    /** Run the rebind sequence. Returns as soon as a step fails.
     *  A negative v6 socket is not a failure. */
    fun run(steps: Steps): Outcome {
        val rebindRc = steps.rebind()
        if (rebindRc < 0) return Outcome.REBIND_FAILED

        // The v4 socket is required. Without it the sequence stops here, before v6 is read or kick
        // is called.
        val v4 = steps.socketV4()
        if (v4 < 0) return Outcome.NO_SOCKET
        // An unprotected socket stays under the VPN, so the rebind counts as failed.
        if (!steps.protect(v4)) return Outcome.PROTECT_FAILED

        // Zero is a valid descriptor, so only negative values mean no v6 socket.
        val v6 = steps.socketV6()
        if (v6 >= 0 && !steps.protect(v6)) {
            return Outcome.PROTECT_V6_FAILED
        }

        // Kick only after every step succeeded.
        steps.kick()
        // Reached only after every step succeeded, so a partly rebound tunnel is never kicked.
        return Outcome.OK
    }

    /** User-facing note for a rebind [outcome]; each outcome has its own line. */
    fun note(outcome: Outcome): String =
        when (outcome) {
            Outcome.OK -> "смена сети: переподвязка помогла, туннель не трогаем"
            Outcome.REBIND_FAILED -> "смена сети: привязка сокетов не удалась"
            Outcome.NO_SOCKET -> "смена сети: сокет транспорта не появился"
            Outcome.PROTECT_FAILED -> "смена сети: новый сокет не вывести из-под VPN"
            Outcome.PROTECT_V6_FAILED -> "смена сети: новый сокет IPv6 не вывести из-под VPN"
        }
}
