package com.fendenix.bibi

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Reactive state of the VPN tunnel service.
 *
 * The service writes here (status transitions, error class, diagnostic notes,
 * live metrics); observers register a [Listener] for status changes. Notes are
 * a bounded rolling buffer of timestamped lines; redaction is the caller's job.
 */
object BibiTunnelState {
    /**
     * Listeners can be added or removed while a notification runs; each loop walks a snapshot, so
     * that never throws ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun interface Listener {
        fun onStatus(status: BibiTunnelStatus)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    private val lock = Any()
    private var currentStatus = BibiTunnelStatus.DOWN
    private var lastErrorClass = BibiErrorClass.NONE
    private var lastErrorCode: String? = null
    private var lastHandshakeMs: Long? = null
    private var currentMetrics: BibiTunnelMetrics? = null
    /**
     * Note lists are only ever replaced, never changed in place, so the getters can return the
     * reference after leaving the lock.
     */
    private var notes = emptyList<String>()

    /** Notes from the previous link, rotated in by [resetForConnect] when the
     *  current buffer is wiped. */
    private var previousNotes = emptyList<String>()

    /** Whether the kill switch has been released. */
    @Volatile var killSwitchReleased: Boolean = false

    /** The Lockdown flag for the active protocol, mirrored here. */
    @Volatile var lockdown: Boolean = false

    /** Whether the current network interface is being held. */
    @Volatile var holdingInterface: Boolean = false

    val status: BibiTunnelStatus get() = synchronized(lock) { currentStatus }

    val errorClass: BibiErrorClass get() = synchronized(lock) { lastErrorClass }

    val errorCode: String? get() = synchronized(lock) { lastErrorCode }

    var handshakeMs: Long?
        get() = synchronized(lock) { lastHandshakeMs }
        set(value) = synchronized(lock) { lastHandshakeMs = value }

    var metrics: BibiTunnelMetrics?
        get() = synchronized(lock) { currentMetrics }
        set(value) = synchronized(lock) { currentMetrics = value }

    val diagnosticNotes: List<String> get() = synchronized(lock) { notes }

    /**
     * What the diagnostics export: the previous link's notes, a stable marker,
     * then the current buffer.
     */
    val exportedNotes: List<String> get() = synchronized(lock) {
        exported(previousNotes, notes)
    }

    fun setStatus(status: BibiTunnelStatus) {
        var changed = false
        synchronized(lock) {
            if (currentStatus != status) {
                currentStatus = status
                changed = true
                // Only UP and DOWN clear the error. ESTABLISHING, HANDSHAKE_OK and FAILED keep it,
                // so the code stored by setFailure survives its FAILED transition.
                if (status == BibiTunnelStatus.UP || status == BibiTunnelStatus.DOWN) {
                    lastErrorClass = BibiErrorClass.NONE
                    lastErrorCode = null
                }
            }
        }
        // Listeners run outside the lock, so a slow listener never blocks other threads reading
        // state. Repeating the current status notifies no one.
        if (changed) for (l in listeners) l.onStatus(status)
    }

    fun setFailure(code: String, errorClass: BibiErrorClass, note: String) {
        synchronized(lock) {
            lastErrorCode = code
            lastErrorClass = errorClass
            // Keeps the newest MAX_NOTES (80): the 81st note drops the oldest.
            notes = (notes + stamped(note, System.currentTimeMillis())).takeLast(MAX_NOTES)
        }
        // If the status is already FAILED, the new code and note are still stored, but listeners
        // are not called again.
        setStatus(BibiTunnelStatus.FAILED)
    }

    /**
     * Reset per-connection runtime state, rotate the current notes into the
     * previous-link buffer and mark the link as establishing.
     */
    fun resetForConnect() {
        synchronized(lock) {
            lastErrorClass = BibiErrorClass.NONE
            lastErrorCode = null
            lastHandshakeMs = null
            currentMetrics = null
            // Rotate before wiping. An empty current buffer leaves the previous-link notes as they
            // are.
            previousNotes = rotated(previousNotes, notes)
            notes = emptyList()
        }
        setStatus(BibiTunnelStatus.ESTABLISHING)
    }

    /**
     * Append a timestamped diagnostic note to the rolling buffer (bounded) and
     * log it to logcat.
     */
    fun addNote(note: String) {
        synchronized(lock) {
            notes = (notes + stamped(note, System.currentTimeMillis())).takeLast(MAX_NOTES)
        }
        // The note is already buffered, so a logging failure is swallowed rather than lost along
        // with it.
        try { Log.i(LOG_TAG, note) } catch (_: Throwable) {}
    }

    // Pure + clock-injected helpers for the notes buffers.
    internal fun rotated(previous: List<String>, current: List<String>): List<String> {
        if (current.isEmpty()) return previous
        // With 150 previous lines and 20 current lines, 150 + 1 marker + 20 = 171 lines; the first
        // 11 are dropped to fit PREVIOUS_MAX_NOTES (160). Older markers can fall off the front.
        return (previous + PREVIOUS_HEADER + current).takeLast(PREVIOUS_MAX_NOTES)
    }

    /**
     * With no previous notes, the export is the current buffer alone, with no marker.
     */
    internal fun exported(previous: List<String>, current: List<String>): List<String> =
        if (previous.isEmpty()) current else previous + CURRENT_HEADER + current

    // SimpleDateFormat is not thread-safe, so access is synchronized on it.
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /**
     * Time of day in the default time zone; Locale.US keeps digits ASCII, e.g. "14:03:07.042 link
     * up".
     */
    internal fun stamped(note: String, epochMs: Long): String {
        synchronized(clock) { return clock.format(Date(epochMs)) + " " + note }
    }

    private const val LOG_TAG = "BibiVPN"
    const val PREVIOUS_HEADER = "— прошлый подъём —"
    const val CURRENT_HEADER = "— текущий подъём —"
    private const val MAX_NOTES = 80
    /** Bound for the rotated previous-link buffer. */
    const val PREVIOUS_MAX_NOTES = MAX_NOTES * 2
}
