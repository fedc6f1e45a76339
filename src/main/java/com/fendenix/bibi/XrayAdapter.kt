/*
 * Runs one VLESS + REALITY tunnel on a native engine identified by an integer handle, and keeps it
 * alive with a once-a-second watchdog. start() checks the config, binds the host, brings the
 * engine up on a duplicated TUN descriptor, publishes the handle and only then starts the
 * watchdog. Each tick reads the byte counters and picks one of several actions: a quiet rebuild
 * after idling on a dead path, a reconnect after a one-sided stall, or a path probe whose repeated
 * failures lead to a full reconnect. stop() can race with all of this, so the stopped flag, the
 * handle and the watchdog reference change under one lock, and each stage rechecks stopped before
 * publishing anything.
 */
package com.fendenix.bibi

import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Адаптер VLESS + REALITY.
 */
internal class XrayAdapter : BibiTunnelAdapter {
    override val protocol: String = PROTOCOL

    /**
     * Guards handle publication and swap, the watchdog reference and the stopped transitions, so
     * that stop() and an in-flight start or reconnect cannot both keep an engine.
     */
    private val lock = Any()

    /** Хэндл движка Xray; [NO_HANDLE] — движок не поднят. */
    @Volatile private var handle: Int = NO_HANDLE

    /**
     * Set by stop() and cleared only at the start of start(); every loop and callback checks it
     * before doing work or reporting status.
     */
    @Volatile private var stopped = false
    /**
     * Single-thread scheduler, so ticks and renewConnection jobs never run at the same time and
     * can use the unsynchronized counters below.
     */
    private var watchdog: ScheduledExecutorService? = null

    private var host: BibiTunnelHost? = null
    private var config: BibiTunnelConfig? = null

    /**
     * Last snapshot from currentMetrics(); metrics() returns it without touching the engine.
     */
    @Volatile private var lastMetrics: BibiTunnelMetrics? = null
    /**
     * Wall-clock time of the last confirmed path, whether from a probe, a handshake or incoming
     * bytes; 0 means none, and then lastHandshakeMs() returns null.
     */
    @Volatile private var lastProbeOkAt = 0L
    private var startedAtMs = 0L
    /**
     * Consecutive failed probes; reset by any sign of life or by a reconnect.
     */
    private var probeFailures = 0
    /**
     * Last tick that saw at least TRAFFIC_DOWN_BYTES arrive since the previous sample; start and
     * refreshQuietly seed it with the current time.
     */
    private var lastTrafficAt = 0L
    /**
     * Total bytes at the last probe; -1 means no baseline yet, and the next tick only records one.
     */
    private var bytesAtLastProbe = -1L
    /**
     * Incoming total at the previous tick; -1 means unknown, so growth cannot be claimed until a
     * second sample exists.
     */
    private var downAtLastTick = -1L
    private val stallSamples = ArrayDeque<LongArray>() // [at, bytesUp, bytesDown]
    /**
     * Time of the last sample-to-sample jump of at least 8 KiB down. A stall only counts if the
     * link was busy within the last minute.
     */
    private var lastBusyAt = 0L
    private var lastStallReconnectAt = 0L
    private var lastSendBurstAt = 0L
    private var lastWakePoint: BibiVlessWake.Point? = null
    /**
     * Wake episode that BibiVlessWake is still judging; null when none is open.
     */
    private var wakeEpisode: BibiVlessWake.Episode? = null

    /** Момент последней смены сети; 0 — смены ещё не было. */
    @Volatile private var lastNetworkChangeAt = 0L
    /**
     * Raised by onUnderlyingNetworkChanged and consumed by the tick's reconnect branch or by a
     * reconnect pause.
     */
    @Volatile private var networkChanged = false

    /** Байты через наш счётчик переживают смену движка и пересборки хэндла. */
    private val carried = BibiCarriedTraffic()

    /** Скользящее окно сэмплов счётчика — для [BibiTunnelLiveness.spareAfterFailure]. */
    private val trafficWindow = ArrayList<BibiTunnelLiveness.Point>()

    /**
     * Detects data going up with almost nothing coming back over a 12 s window. Example: oldest
     * sample at 0 ms with up 10 000 and down 50 000, now 11 500 ms with up 13 500 and down 50 500.
     * Then sent is 3 500 (at least 3 000) and received is 500 (at most 1 024), so the result is
     * true if the link was busy within 60 s and no stall reconnect happened in the last 45 s.
     */
    private fun dataStalled(
        bytesUp: Long,
        bytesDown: Long,
        now: Long,
    ): Boolean {
        // Busy is measured against the previous tick's sample, before the current one is appended.
        val previous = stallSamples.lastOrNull()
        if (previous != null && bytesDown - previous[2] >= STALL_BUSY_DOWN_BYTES) {
            lastBusyAt = now
        }
        stallSamples.addLast(longArrayOf(now, bytesUp, bytesDown))
        // Samples older than 12 s are dropped; one exactly 12 000 ms old stays.
        while (stallSamples.isNotEmpty() && now - stallSamples.first()[0] > STALL_WINDOW_MS) {
            stallSamples.removeFirst()
        }
        val first = stallSamples.firstOrNull() ?: return false
        // The window must span at least 11 s before it is judged, so a fresh window after clear()
        // cannot trigger.
        if (now - first[0] < STALL_WINDOW_MS - 1_000L) return false
        val sent = bytesUp - first[1]
        val received = bytesDown - first[2]
        return sent >= STALL_MIN_UP_BYTES &&
            received <= STALL_MAX_DOWN_BYTES &&
            now - lastBusyAt <= STALL_RECENT_BUSY_MS &&
            now - lastStallReconnectAt >= STALL_COOLDOWN_MS
    }

    private fun fail(
        code: String,
        message: String,
    ): BibiTunnelException = BibiTunnelException(code, BibiErrorClass.UNKNOWN, message)

    /**
     * Records the confirmation both locally and in the shared BibiTunnelState that others read as
     * the handshake time.
     */
    private fun markProbeOk() {
        val now = System.currentTimeMillis()
        lastProbeOkAt = now
        BibiTunnelState.handshakeMs = now
    }

    /// Снимок байтовых счётчиков движка + байты прежних движков. `null` — когда движок
    /// не поднят или его статистика не разобралась.
    private fun currentMetrics(): BibiTunnelMetrics? {
        // The return inside synchronized leaves currentMetrics with null. Stats are read under the
        // lock, so a concurrent stopEngine cannot free the handle mid-read or move its bytes into
        // carried twice.
        val (up, down) =
            synchronized(lock) {
                val pointer = handle
                if (pointer == NO_HANDLE) return null
                val parsed = parseStats(XrayNative.stats(pointer)) ?: return null
                carried.total(parsed.first, parsed.second)
            }
        val snapshot = BibiTunnelMetrics(bytesUp = up, bytesDown = down, sinceEpochMs = startedAtMs)
        lastMetrics = snapshot
        // After stop the snapshot is still returned but no longer published to the shared state.
        if (!stopped) BibiTunnelState.metrics = snapshot
        return snapshot
    }

    /** Статистика движка приходит строкой «отправлено принято». */
    private fun parseStats(raw: String?): Pair<Long, Long>? {
        // Needs exactly two space-separated integers; anything else yields null, which callers
        // treat as no metrics.
        val parts = raw?.split(' ') ?: return null
        if (parts.size != 2) return null
        val up = parts[0].toLongOrNull() ?: return null
        val down = parts[1].toLongOrNull() ?: return null
        return up to down
    }

    /**
     * Milliseconds since the last network change, or null if none was seen; used for the
     * instant-refusal and pause rules.
     */
    private fun sinceNetworkChange(): Long? {
        val changedAt = lastNetworkChangeAt
        if (changedAt <= 0L) return null
        return System.currentTimeMillis() - changedAt
    }

    override fun metrics(): BibiTunnelMetrics? = lastMetrics

    /**
     * Only records the change; the next tick acts on the flag, and a running reconnect pause ends
     * early.
     */
    override fun onUnderlyingNetworkChanged() {
        lastNetworkChangeAt = System.currentTimeMillis()
        networkChanged = true
    }

    /// Тихое переподключение выполняется на потоке сторожа.
    override fun renewConnection(reason: String): Boolean {
        // The rebuild is queued on the watchdog thread so it runs between ticks and never
        // alongside one. Returns false when the tunnel is not running or the executor is already
        // shut down.
        val currentWatchdog = synchronized(lock) { watchdog }
        if (stopped || handle == NO_HANDLE || currentWatchdog == null) return false
        return try {
            currentWatchdog.execute {
                if (stopped) return@execute
                BibiTunnelState.addNote(reason)
                refreshQuietly()
            }
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }

    override fun canRenewConnection(): Boolean = true

    /**
     * Runs a probe on the caller's thread; null means there is no engine to check.
     */
    override fun checkPath(): Boolean? {
        if (stopped || handle == NO_HANDLE) return null
        return probeOnce()
    }

    override fun lastHandshakeMs(): Long? = if (lastProbeOkAt > 0L) lastProbeOkAt else null

    /**
     * Order matters: UP is reported only after the engine handle is published and the watchdog is
     * installed. Both steps throw "cancelled" if stop() arrived in between.
     */
    @Throws(BibiTunnelException::class)
    override fun start(
        config: BibiTunnelConfig,
        host: BibiTunnelHost,
    ) {
        // Refuses a second start while a handle is live, and clears stopped so a restart after
        // stop() can proceed.
        synchronized(lock) {
            if (handle != NO_HANDLE) {
                throw fail("xray_already_running", "туннель уже поднят")
            }
            stopped = false
        }
        // Адрес узла должен быть уже разрешён в IP.
        if (!AmneziaWgAdapter.isIpLiteral(config.host)) {
            throw fail("bad_config", "адрес узла не разрешён в IP")
        }

        this.config = config
        this.host = host
        // The native side gets the host before the engine starts.
        XrayNative.bind(host)

        host.onStatus(BibiTunnelStatus.ESTABLISHING)
        BibiTunnelState.addNote("xray " + (XrayNative.version() ?: "?"))

        // The config's connect budget wins; otherwise 35 s covers all transport attempts.
        startEngine(config, host, budgetMs = config.connectBudgetMs ?: CONNECT_BUDGET_MS)
        startedAtMs = System.currentTimeMillis()
        lastTrafficAt = startedAtMs

        host.onStatus(BibiTunnelStatus.HANDSHAKE_OK)
        // A successful start counts as a confirmed path, so the first probe waits a full interval.
        markProbeOk()
        startWatchdog()
        host.onStatus(BibiTunnelStatus.UP)
    }

    override fun stop() {
        val currentWatchdog =
            synchronized(lock) {
                // stopped is set under the lock before the engine goes down, so startEngine and
                // startWatchdog see it and back out.
                stopped = true
                val value = watchdog
                watchdog = null
                value
            }
        // shutdownNow interrupts a tick sleeping in a reconnect pause; tick() then ends on the
        // InterruptedException.
        currentWatchdog?.shutdownNow()
        stopEngine()
        XrayNative.bind(null)
        lastMetrics = null
        host = null
        config = null
    }

    /// Поднимает движок. Отмена до публикации хэндла гасит поднятый движок и
    /// завершается кодом `cancelled`.
    @Throws(BibiTunnelException::class)
    private fun startEngine(
        config: BibiTunnelConfig,
        host: BibiTunnelHost,
        budgetMs: Long,
    ) {
        // The engine gets its own duplicate of the TUN descriptor; a negative value means the host
        // has no interface.
        val tunFd = host.dupTunFd()
        if (tunFd < 0) throw fail("tun_missing", "интерфейс TUN не создан")

        // Budgets are passed as int milliseconds; each transport attempt gets 12 s inside the
        // overall budget.
        val resultJson =
            XrayNative.start(
                credentials = config.credentialsJson,
                host = config.host,
                tunFd = tunFd,
                mtu = config.mtu,
                perAttemptMs = PER_ATTEMPT_MS,
                budgetMs = budgetMs.toInt(),
                blockQuic = config.blockQuic,
            )
                ?: throw fail("xray_no_result", "движок не ответил")

        val result =
            try {
                JSONObject(resultJson)
            } catch (e: JSONException) {
                throw fail("xray_bad_result", "ответ движка не разбирается")
            }
        noteAttempts(result)

        // A missing "handle" field defaults to -1, which equals the transport error code, so it is
        // reported as vless_no_transport with class BLOCKED.
        val newHandle = result.optInt("handle", NO_HANDLE)
        if (newHandle < 0) {
            // Отрицательный хэндл — код отказа движка.
            val (code, errorClass) =
                when (newHandle) {
                    BIBI_XRAY_ERR_BAD_CONFIG -> "bad_config" to BibiErrorClass.UNKNOWN
                    BIBI_XRAY_ERR_PROTECT -> "protect_failed" to BibiErrorClass.UNKNOWN
                    BIBI_XRAY_ERR_TRANSPORT -> "vless_no_transport" to BibiErrorClass.BLOCKED
                    else -> "vless_no_transport" to BibiErrorClass.UNKNOWN
                }
            val detail = result.optString("error").ifEmpty { null }
            val message = BibiDiagnosticNotes.failure("VLESS: ни один транспорт не прошёл проверку", detail)
            BibiTunnelState.addNote(message)
            throw BibiTunnelException(code, errorClass, message)
        }

        // The stopped recheck and the handle publication share the lock with stop(), so either
        // stop() sees the new handle or this branch stops the engine itself.
        synchronized(lock) {
            if (stopped) {
                // Отменили, пока дозванивались: гасим поднятый движок.
                XrayNative.stop(newHandle)
                throw fail("cancelled", "подключение отменено")
            }
            handle = newHandle
        }
        BibiTunnelState.addNote("vless: транспорт " + result.optString("transport"))
    }

    /**
     * Writes one diagnostic note per transport attempt in the engine's result; entries that are
     * not objects are skipped.
     */
    private fun noteAttempts(result: JSONObject) {
        val attempts = result.optJSONArray("attempts")
        if (attempts == null || attempts.length() == 0) {
            BibiTunnelState.addNote("vless: ни один транспорт не проверялся")
            return
        }
        for (i in 0 until attempts.length()) {
            val attempt = attempts.optJSONObject(i) ?: continue
            BibiTunnelState.addNote(
                BibiDiagnosticNotes.attempt(
                    type = attempt.optString("type"),
                    ok = attempt.optBoolean("ok"),
                    ms = attempt.optLong("ms"),
                    error = attempt.optString("error").ifEmpty { null },
                ),
            )
        }
    }

    /**
     * The pool is built before taking the lock and discarded if stop() already ran; the thread is
     * a daemon, so it does not hold the process open.
     */
    private fun startWatchdog() {
        val pool =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "bibi-xray-watchdog").apply { isDaemon = true }
            }
        synchronized(lock) {
            // A stop() that came after the handle was published leaves no watchdog and no UP behind.
            if (stopped) {
                pool.shutdownNow()
                throw fail("cancelled", "подключение отменено")
            }
            watchdog = pool
        }
        // Fixed delay, not fixed rate: a tick that blocks in a reconnect pushes back the next one
        // instead of queuing extra runs.
        pool.scheduleWithFixedDelay({ tick() }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Clears the handle under the lock so no other path can use or stop it again. The native stop
     * runs outside the lock, since it may take time.
     */
    private fun stopEngine() {
        val toStop =
            synchronized(lock) {
                val current = handle
                handle = NO_HANDLE
                if (current != NO_HANDLE) {
                    // Байты уходящего движка переносим в накопленный счётчик.
                    val stats = parseStats(XrayNative.stats(current))
                    // Bytes of the outgoing engine are banked before it disappears, so totals keep
                    // growing across rebuilds.
                    if (stats != null) {
                        carried.engineStopped(stats.first, stats.second)
                    }
                }
                current
            }
        if (toStop == NO_HANDLE) return
        XrayNative.stop(toStop)
    }

    /**
     * Every failure is turned into a note, because a throwing task would cancel all later
     * scheduled runs.
     */
    private fun tick() {
        try {
            tickUnsafe()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: Throwable) {
            // Исключение из тика остановило бы периодический запуск сторожа.
            BibiTunnelState.addNote("сбой наблюдения: ${e::class.java.simpleName}")
        }
    }

    /**
     * One watchdog pass. After a network change, every check but spareAfterFailure is skipped and
     * the tunnel is rebuilt so a transport is chosen again.
     */
    private fun tickUnsafe() {
        if (stopped) return

        val snapshot = currentMetrics()
        val now = System.currentTimeMillis()
        // После смены сети сэмплы прежней сети не в счёт.
        val networkJustChanged = networkChanged
        // Samples from the old network are dropped; the window otherwise keeps 10 s of samples.
        if (networkJustChanged) trafficWindow.clear()
        if (snapshot != null) {
            trafficWindow.add(
                BibiTunnelLiveness.Point(now, snapshot.bytesUp, snapshot.bytesDown),
            )
            trafficWindow.removeAll { now - it.at > NETWORK_CHANGE_WINDOW_MS }
        }

        if (!networkJustChanged) {
            if (snapshot != null) {
                // Простой считаем от последнего входящего трафика и от последнего броска отправки.
                val idleBefore = now - maxOf(lastTrafficAt, lastSendBurstAt)
                // The previous stall sample is compared before dataStalled appends the current
                // one, so the 2 KiB test is per tick.
                val previous = stallSamples.lastOrNull()
                if (previous != null && snapshot.bytesDown - previous[2] >= TRAFFIC_DOWN_BYTES) {
                    lastTrafficAt = now
                }
                // A quiet rebuild keeps the tunnel status as is, and the wake episode is reset
                // there.
                if (wokeIntoDeadPath(snapshot.bytesUp, snapshot.bytesDown, now, idleBefore)) {
                    BibiTunnelState.addNote("после простоя нет ответа: новое соединение")
                    refreshQuietly()
                    return
                }
            }

            // The stall reconnect time is recorded before reconnect() so the 45 s cooldown counts
            // from the start of the attempt. All per-path baselines are cleared afterwards.
            if (snapshot != null && dataStalled(snapshot.bytesUp, snapshot.bytesDown, now)) {
                BibiTunnelState.addNote("данные не идут 12 с: переподключение")
                lastStallReconnectAt = now
                reconnect()
                probeFailures = 0
                bytesAtLastProbe = -1
                downAtLastTick = -1L
                stallSamples.clear()
                return
            }

            // Рост входящего потока с прошлого тика подтверждает живой путь без зонда.
            val down = snapshot?.bytesDown
            // Any growth in the incoming total since the last tick confirms the path without
            // sending a probe.
            if (down != null && downAtLastTick >= 0 && down > downAtLastTick) {
                downAtLastTick = down
                markProbeOk()
                probeFailures = 0
                return
            }
            if (down != null) downAtLastTick = down

            if (snapshot == null) return
            val bytesNow = snapshot.bytesUp + snapshot.bytesDown
            // Flow is judged against the last probe's total: while traffic flows, probes run every
            // 10 s after the last confirmation, and every 30 s when idle.
            val flowing = bytesAtLastProbe >= 0 && bytesNow > bytesAtLastProbe
            if (bytesAtLastProbe < 0) bytesAtLastProbe = bytesNow
            val interval = if (flowing) PROBE_INTERVAL_MS else IDLE_PROBE_INTERVAL_MS
            if (now - lastProbeOkAt < interval) return

            val ok = probeOnce()
            // The total is re-read after the probe so the probe's own bytes do not count as user
            // traffic next time.
            bytesAtLastProbe = currentMetrics()?.let { it.bytesUp + it.bytesDown } ?: bytesNow
            if (ok) {
                markProbeOk()
                probeFailures = 0
                return
            }

            probeFailures += 1
            BibiTunnelState.addNote("проба пути не прошла ($probeFailures)")
            // Reconnect only after three probe failures in a row.
            if (probeFailures < PROBE_FAILURES_BEFORE_RECONNECT) return
        }

        // Если данные в окне идут в обе стороны, туннель не рвём.
        if (BibiTunnelLiveness.spareAfterFailure(networkJustChanged, trafficWindow, now)) {
            BibiTunnelState.addNote("проба не ответила, но данные идут в обе стороны — туннель не трогаем")
            probeFailures = 0
            lastProbeOkAt = now
            return
        }

        // The flag is consumed here, so a network change seen during the reconnect below triggers
        // another pass later.
        networkChanged = false
        BibiTunnelState.addNote(if (networkJustChanged) "смена сети: заново выбираем транспорт" else "путь не отвечает: переподключение")
        reconnect()
        probeFailures = 0
        bytesAtLastProbe = -1
        downAtLastTick = -1L
        stallSamples.clear()
        trafficWindow.clear()
    }

    /**
     * Проверяет, не проснулся ли туннель после простоя на мёртвом пути: эпизод
     * пробуждения ведёт и судит [BibiVlessWake].
     */
    private fun wokeIntoDeadPath(
        bytesUp: Long,
        bytesDown: Long,
        now: Long,
        idleBefore: Long,
    ): Boolean {
        // Wake points use elapsedRealtime, which keeps counting during deep sleep, unlike the wall
        // clock used elsewhere.
        val point = BibiVlessWake.Point(SystemClock.elapsedRealtime(), bytesUp, bytesDown)
        val earlier = lastWakePoint
        lastWakePoint = point

        // Бросок отправки: за последние 4 с ушло не меньше 1000 байт.
        val recentWrite = stallSamples.firstOrNull { now - it[0] <= 4_000L }
        // Looks for the oldest sample within the last 4 s and checks how much went up since then.
        if (recentWrite != null && bytesUp - recentWrite[1] >= 1_000L) {
            lastSendBurstAt = now
        }

        // An open episode is kept; otherwise BibiVlessWake decides from the idle time and the two
        // points whether one begins.
        val episode = wakeEpisode ?: BibiVlessWake.begin(idleBefore, earlier, point) ?: return false
        val (verdict, left) = BibiVlessWake.judge(episode, point.at, bytesUp, bytesDown)
        // WAIT keeps the remaining episode for the next tick; any other verdict closes it.
        wakeEpisode = if (verdict == BibiVlessWake.Judgement.WAIT) left else null
        return verdict == BibiVlessWake.Judgement.DEAD
    }

    /**
     * Full reconnect with visible status: ESTABLISHING, then UP or a fatal error. It runs on the
     * watchdog thread and blocks it during pauses.
     */
    private fun reconnect() {
        val hostRef = host ?: return
        val configRef = config ?: return
        hostRef.onStatus(BibiTunnelStatus.ESTABLISHING)

        // At most six attempts. Each one first stops whatever engine is left, so two handles never
        // live at once.
        repeat(MAX_RECONNECTS) { attempt ->
            if (stopped) return
            stopEngine()
            val attemptAt = System.currentTimeMillis()
            try {
                startEngine(configRef, hostRef, budgetMs = RECONNECT_BUDGET_MS)
                BibiTunnelState.addNote("восстановлено с попытки ${attempt + 1}")
                markProbeOk()
                hostRef.onStatus(BibiTunnelStatus.UP)
                return
            } catch (e: BibiTunnelException) {
                // A stop or a cancellation ends the loop silently, with no fatal report.
                if (stopped || e.code == "cancelled") return
                BibiTunnelState.addNote("попытка ${attempt + 1}: ${e.code}")
                val elapsedMs = System.currentTimeMillis() - attemptAt
                // No transport within 1.5 s, away from a recent network change, counts as refusal
                // by the node, and retrying is dropped.
                if (isInstantRefusal(e.code, elapsedMs, sinceNetworkChange())) {
                    stopEngine()
                    hostRef.onFatal(e.code, e.errorClass, "VLESS: мгновенный отказ узла")
                    return
                }
                // The pause is cut short so that a fast failure right after a network change
                // retries once the 10 s change window closes.
                val pauseMs = reconnectPauseMs(attempt + 1, elapsedMs, sinceNetworkChange())
                val deadline = System.currentTimeMillis() + pauseMs
                // Смена сети обрывает паузу досрочно.
                while (!stopped && !networkChanged && System.currentTimeMillis() < deadline) {
                    // The pause polls every 200 ms, so stop and network changes are noticed
                    // quickly.
                    Thread.sleep(200)
                }
                // Also clears a change that did not cut the pause, so the tick does not react to
                // it again.
                networkChanged = false
            }
        }
        // Every attempt failed: the last engine is stopped and the host gets a TIMEOUT fatal.
        if (!stopped) {
            stopEngine()
            hostRef.onFatal(
                "reconnect_exhausted",
                BibiErrorClass.TIMEOUT,
                "туннель не восстановился",
            )
        }
    }

    /** Тихое переподключение: пересобирает движок без смены статуса; при провале
     *  уходит в обычный [reconnect]. */
    private fun refreshQuietly() {
        // Unlike reconnect(), this path reports no ESTABLISHING. It escalates to reconnect() only
        // if the single rebuild throws.
        val hostRef = host ?: return
        val configRef = config ?: return
        stopEngine()
        try {
            startEngine(configRef, hostRef, budgetMs = RECONNECT_BUDGET_MS)
            markProbeOk()
        } catch (_: Exception) {
            // After stop the counters are left as they are.
            if (stopped) return
            reconnect()
        }
        // The counters are reset after either outcome, and lastTrafficAt restarts idle time so the
        // new engine is not judged as just woken.
        probeFailures = 0
        bytesAtLastProbe = -1
        downAtLastTick = -1L
        stallSamples.clear()
        lastTrafficAt = System.currentTimeMillis()
        wakeEpisode = null
    }

    /** Зонд пути через туннель. */
    private fun probeOnce(): Boolean {
        // The handle is read once so a concurrent stopEngine cannot change it between the check
        // and the call; a negative native result means failure.
        val pointer = handle
        if (pointer == NO_HANDLE) return false
        return XrayNative.probe(pointer, PROBE_TIMEOUT_MS) >= 0
    }

    companion object {
        private const val CONNECT_BUDGET_MS = 35_000L
        const val IDLE_PROBE_INTERVAL_MS = 30_000L
        const val INSTANT_REFUSAL_MS = 1_500L
        const val MAX_RECONNECTS = 6
        const val NETWORK_CHANGE_WINDOW_MS = 10_000L
        private const val NO_HANDLE = -1
        private const val PER_ATTEMPT_MS = 12_000
        const val PROBE_FAILURES_BEFORE_RECONNECT = 3
        const val PROBE_INTERVAL_MS = 10_000L
        private const val PROBE_TIMEOUT_MS: Int = 4_000
        const val PROTOCOL = "vless-reality"
        private const val RECONNECT_BUDGET_MS = 16_000L
        private const val STALL_BUSY_DOWN_BYTES = 8_192L
        private const val STALL_COOLDOWN_MS = 45_000L
        private const val STALL_MAX_DOWN_BYTES = 1_024L
        private const val STALL_MIN_UP_BYTES = 3_000L
        private const val STALL_RECENT_BUSY_MS = 60_000L
        private const val STALL_WINDOW_MS = 12_000L
        private const val TICK_MS = 1_000L
        private const val TRAFFIC_DOWN_BYTES = 2_048L
        const val TUN_ADDRESS = "172.19.0.1/30"

        /** Мгновенный отказ узла: нет транспорта за считанные мс и вне окна смены сети. */
        internal fun isInstantRefusal(
            code: String,
            elapsedMs: Long,
            sinceNetworkChangeMs: Long? = null,
        ): Boolean =
            code == "vless_no_transport" &&
                elapsedMs <= INSTANT_REFUSAL_MS &&
                (sinceNetworkChangeMs == null || sinceNetworkChangeMs >= NETWORK_CHANGE_WINDOW_MS)

        /** Пауза перед следующей попыткой; быстрый отказ сразу после смены сети ждёт
         *  не дольше конца окна смены сети. */
        internal fun reconnectPauseMs(
            attempt: Int,
            elapsedMs: Long,
            sinceNetworkChangeMs: Long?,
        ): Long {
            // Base backoff for this attempt number.
            val base = AmneziaWgAdapter.backoffMs(attempt)
            // Slow failures and those far from a network change keep the full backoff.
            if (elapsedMs > INSTANT_REFUSAL_MS) return base
            val sinceChange = sinceNetworkChangeMs ?: return base
            if (sinceChange >= NETWORK_CHANGE_WINDOW_MS) return base
            // Example: a failure after 800 ms, 4 000 ms after a change, waits at most 6 000 ms, or
            // less if the base is shorter.
            return minOf(base, NETWORK_CHANGE_WINDOW_MS - sinceChange)
        }
    }
}

/** Коды отказа, которые движок возвращает в поле `handle`. */
private const val BIBI_XRAY_ERR_TRANSPORT = -1

/**
 * Distinct negative codes map to bad_config and protect_failed in startEngine; other negatives are
 * reported as vless_no_transport.
 */
private const val BIBI_XRAY_ERR_BAD_CONFIG = -2

private const val BIBI_XRAY_ERR_PROTECT: Int = -3
