package com.fendenix.bibi

/**
 * Decides whether traffic after a long idle woke a dead VLESS tunnel. Pure:
 * callers feed traffic counter snapshots and act on the verdict.
 */
object BibiVlessWake {
    /** Uplink volume within an episode that arms it. */
    const val MIN_UP_BYTES = 1_000L
    /** Time after arming without downlink before the tunnel is judged dead. */
    const val WINDOW_MS = 4_000L
    /** Downlink over the whole episode above which the link counts as alive. */
    const val MAX_DOWN_BYTES = 512L
    /** Longest an unarmed episode is watched before it is dropped. */
    const val EPISODE_MAX_MS = 12_000L
    /** Minimum link silence before fresh uplink may start an episode. */
    const val IDLE_MS = 30_000L

    /** Counter snapshot: time and cumulative tx/rx bytes. */
    data class Point(val at: Long, val tx: Long, val rx: Long)

    /** A judged episode. [armedAt] = when uplink volume since [base] reached
     *  [MIN_UP_BYTES]. */
    data class Episode(
        val startedAt: Long,
        val base: Point,
        val armedAt: Long?,
    )

    enum class Judgement { WAIT, DEAD, OVER }

    /** Starts an episode when uplink grows after at least [IDLE_MS] of silence. */
    fun begin(idleBeforeMs: Long, previous: Point?, current: Point): Episode? {
        // Without a previous snapshot there is no baseline to measure uplink against.
        if (idleBeforeMs < IDLE_MS || previous == null) return null
        if (current.tx <= previous.tx) return null
        // A backwards clock must never seed an episode.
        if (current.at < previous.at) return null
        // With previous.tx 10_000 and current.tx 11_200, the 1_200-byte gain arms the episode at
        // once.
        val armed = if (current.tx - previous.tx >= MIN_UP_BYTES) current.at else null
        return Episode(current.at, previous, armedAt = armed)
    }

    fun judge(episode: Episode, now: Long, up: Long, down: Long): Pair<Judgement, Episode> {
        // Real downlink during the episode means the tunnel answered.
        if (down - episode.base.rx > MAX_DOWN_BYTES) return Judgement.OVER to episode
        // copy, not mutate: an Episode's fields never change after construction
        val touched = if (episode.armedAt == null && up - episode.base.tx >= MIN_UP_BYTES)
            // armedAt is set once; later calls keep the first arming time.
            episode.copy(armedAt = now) else episode
        val armed = touched.armedAt
        if (armed != null) {
            // Armed: dead once WINDOW_MS passed without downlink.
            if (now - armed >= WINDOW_MS) return Judgement.DEAD to touched
        } else {
            // Unarmed: give up after EPISODE_MAX_MS.
            if (now - touched.startedAt > EPISODE_MAX_MS) return Judgement.OVER to touched
        }
        return Judgement.WAIT to touched
    }
}
