package com.fendenix.bibi

import android.content.Context
import com.google.crypto.tink.subtle.X25519
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/**
 * Адаптер туннеля AmneziaWG: нативный движок, проверка пути DNS-пробами
 * через туннель и дозор, который переподключает туннель при обрыве.
 */
internal class AmneziaWgAdapter(private val context: Context) : BibiTunnelAdapter {

    override val protocol: String = PROTOCOL

    private val lock = Any()

    /** Дескриптор нативного туннеля; [NO_HANDLE], когда движок не поднят. */
    @Volatile private var handle = NO_HANDLE

    private var host: BibiTunnelHost? = null
    private var config: BibiTunnelConfig? = null
    private var peer: AwgPeerParams? = null
    private var startedAtMs = 0L
    private var watchdog: ScheduledExecutorService? = null

    /** Последний снимок счётчиков — по нему считают [metrics] и рукопожатие. */
    @Volatile private var lastStats: AwgStats? = null

    @Volatile private var stopped = false

    // === Поддержание связности ===

    /** Когда путь последний раз подтвердился (проба или рост принятых байт); от него отсчитывается [PROBE_INTERVAL_MS]. */
    private var lastProbeOkAt = 0L

    /** Число подряд неудачных проб пути; до [PROBE_FAILURES_BEFORE_RECONNECT] не валим туннель. */
    private var probeFailures = 0

    /**
     * Отправленные байты на момент прошлой пробы; `-1` — ещё не читали.
     * Рост означает, что с тех пор что-то ушло в туннель и стоит
     * проверить, доходят ли ответы.
     */
    private var txAtLastProbe = -1L

    /**
     * Принятые байты на прошлом тике; их рост считаем доказательством
     * живого пути. `-1` — ещё не читали.
     */
    private var rxAtLastTick = -1L

    /** Флаг смены нижележащей сети; его забирает дозор на ближайшем тике. */
    private val networkChanged = AtomicBoolean(false)

    /** Снимки счётчиков за последние 10 с для [BibiTunnelLiveness.spareAfterFailure]. */
    private val trafficWindow = ArrayList<BibiTunnelLiveness.Point>()

    override fun start(config: BibiTunnelConfig, host: BibiTunnelHost) {
        synchronized(lock) {
            // A second start while a handle exists is refused. After stop, start can run again
            // because stopped is reset.
            if (handle != NO_HANDLE) {
                throw fail("awg_already_running", "туннель уже поднят")
            }
            stopped = false
        }
        // A new session starts without the previous one's probe state and byte bases.
        probeFailures = 0
        lastProbeOkAt = 0L
        txAtLastProbe = -1L
        rxAtLastTick = -1L
        trafficWindow.clear()

        // Адрес узла должен быть уже разрешён в IP.
        if (!isIpLiteral(config.host)) {
            throw fail("bad_config", "адрес узла не разрешён в IP")
        }
        val peer = parsePeer(config.credentialsJson)
        this.peer = peer
        this.config = config
        this.host = host

        host.onStatus(BibiTunnelStatus.ESTABLISHING)
        startEngine(peer, config, host)
        startedAtMs = System.currentTimeMillis()
        BibiTunnelState.addNote("amneziawg ${AwgNative.version() ?: "?"}")

        // Рукопожатие и проба пути; дедлайн из конфига, иначе 15 с.
        val budgetMs = config.connectBudgetMs ?: CONNECT_BUDGET_MS
        awaitTraffic(config, host, deadlineMs = budgetMs)
        startWatchdog()
        host.onStatus(BibiTunnelStatus.UP)
    }

    override fun stop() {
        // Сначала планировщик, потом сам движок и сброс состояния.
        val scheduler = synchronized(lock) {
            stopped = true
            watchdog.also { watchdog = null }
        }
        // shutdownNow interrupts a running tick. A reconnect sleeping in its backoff then ends
        // with InterruptedException, which tick() catches and re-flags.
        scheduler?.shutdownNow()

        stopEngine()
        lastStats = null
        host = null
        peer = null
        config = null
    }

    /**
     * This stays null until the first successfully parsed snapshot and again after stop.
     */
    override fun metrics(): BibiTunnelMetrics? {
        val stats = lastStats ?: return null
        return BibiTunnelMetrics(
            bytesUp = stats.txBytes,
            bytesDown = stats.rxBytes,
            sinceEpochMs = startedAtMs,
            tunTxBytes = stats.tunTxBytes,
            tunRxBytes = stats.tunRxBytes
        )
    }

    /**
     * A zero or negative handshake time reads as null, meaning no handshake yet.
     */
    override fun lastHandshakeMs(): Long? = lastStats?.lastHandshakeEpochMs?.takeIf { it > 0 }

    override fun lastCheckCarriedData(): Boolean = checkCarriedData

    /** Забирает флаг смены сети, сбрасывая его. */
    private fun takeNetworkChange(): Boolean = networkChanged.getAndSet(false)

    /** Сеть сменилась: дозор займётся сокетами на ближайшем тике. */
    override fun onUnderlyingNetworkChanged() {
        networkChanged.set(true)
    }

    /**
     * Проверка пути большим ICMP-пингом через туннель; если ICMP
     * недоступен — DNS-пробой. `null` — проверять нечего.
     */
    override fun checkPath(): Boolean? {
        if (stopped || handle == NO_HANDLE) return null
        val cfg = config ?: return null
        // Only the first IPv4 DNS server is used, and without one there is nothing to check.
        val server = cfg.dns.firstOrNull { isIpv4Literal(it) } ?: return null
        // Пинг размером до 1200 Б, но не больше MTU и не меньше 28 Б.
        val size = minOf(IcmpProbe.MAX_SIZE, cfg.mtu).coerceAtLeast(IcmpProbe.MIN_SIZE)
        val bigPing = IcmpProbe.echo(server, size, CONFIRM_ECHO_MS)
        // Сохраняем, ответил ли большой пинг.
        checkCarriedData = bigPing == IcmpProbe.Result.ANSWERED
        return when (bigPing) {
            IcmpProbe.Result.ANSWERED -> true
            IcmpProbe.Result.UNAVAILABLE -> probeOnce()
            // This returns false even when the small probe answers, because small packets getting
            // through while large ones do not still means data cannot flow.
            IcmpProbe.Result.NO_REPLY -> {
                val udpOk = probeOnce(timeoutMs = CONFIRM_SMALL_MS)
                BibiTunnelState.addNote(
                    if (udpOk) "маленькая проба прошла, большая ($size Б) — нет: данные не пройдут"
                    else "проба пути не прошла ни маленькая, ни большая ($size Б)"
                )
                false
            }
        }
    }

    // === движок ===

    private fun startEngine(peer: AwgPeerParams, config: BibiTunnelConfig, host: BibiTunnelHost) {
        val privateKey = try {
            // A key given in the credentials takes precedence over the device key from
            // BibiDeviceKeyStore.
            peer.privateKeyB64?.let { AwgUapi.decodeClientKey(it) } ?: BibiDeviceKeyStore.privateKey(context)
        } catch (e: AwgUapi.InvalidParams) {
            throw fail("bad_config", e.message ?: "неверный приватный ключ")
        } catch (e: BibiDeviceKeyStore.Unreadable) {
            // An unreadable device key gets its own code rather than bad_config, since the
            // configuration itself may be fine.
            throw BibiTunnelException(
                "device_key_unreadable",
                BibiErrorClass.UNKNOWN,
                "ключ устройства сейчас не читается"
            )
        }
        // В заметку — только префиксы публичных ключей, не сами ключи.
        BibiTunnelState.addNote(keyNote(privateKey, peer.privateKeyB64 != null, peer.serverPublicKeyB64))
        BibiTunnelState.addNote("awg: keepalive ${peer.persistentKeepalive} с, MTU ${config.mtu}, QUIC ${if (config.blockQuic) "режем" else "пропускаем"}")
        BibiTunnelState.addNote(obfuscationNote(peer.obfuscation))

        // Приватный ключ затираем сразу после сборки UAPI.
        val uapi = try {
            AwgUapi.build(privateKey, peer, config.host, config.port)
        } catch (e: AwgUapi.InvalidParams) {
            throw fail("bad_config", e.message ?: "параметры AmneziaWG отвергнуты")
        } finally {
            // This runs in finally, so the key bytes are zeroed even when build throws.
            privateKey.fill(0)
        }

        // Движку отдаём дубликат дескриптора TUN.
        val tun = host.dupTunFd()
        // A negative value means no descriptor could be duplicated.
        if (tun < 0) throw fail("tun_missing", "интерфейс VPN не создан")

        val newHandle = AwgNative.turnOn(tun, uapi, config.blockQuic)
        if (newHandle < 0) {
            // Code -2 is told apart because it means the parameters were refused, not that the
            // engine failed to start.
            throw fail(
                "awg_engine_rejected",
                if (newHandle == -2) "движок отверг параметры туннеля" else "движок AmneziaWG не запустился"
            )
        }
        // Stop may run while turnOn is still working and before the handle is published, so
        // stopEngine cannot see it. The new handle is therefore turned off here, under the same
        // lock that stop uses to set stopped.
        synchronized(lock) {
            if (stopped) {
                AwgNative.turnOff(newHandle)
                throw fail("cancelled", "подключение отменено")
            }
            handle = newHandle
        }

        // Транспортные сокеты выводим из-под VPN до запуска рукопожатия.
        val v4 = AwgNative.socketV4(newHandle)
        // The IPv4 socket is required, while a negative IPv6 descriptor means none exists and is
        // accepted. Only an existing IPv6 socket that fails protection is an error.
        if (v4 < 0 || !host.protectSocket(v4)) {
            throw fail("protect_failed", "не удалось вывести транспорт из-под VPN")
        }
        val v6 = AwgNative.socketV6(newHandle)
        if (v6 >= 0 && !host.protectSocket(v6)) {
            throw fail("protect_failed", "не удалось вывести транспорт IPv6 из-под VPN")
        }

        if (AwgNative.arm(newHandle) < 0) {
            throw fail("awg_engine_rejected", "движок не принял параметры рукопожатия")
        }
    }

    private fun stopEngine() {
        val dying = synchronized(lock) {
            // The handle is swapped for NO_HANDLE under the lock, so only one caller of stop or
            // reconnect ever gets a given handle to turn off.
            handle.also { handle = NO_HANDLE }
        }
        if (dying != NO_HANDLE) AwgNative.turnOff(dying)
    }

    // === Дозор ===

    private fun startWatchdog() {
        // The thread is a daemon, so it never keeps the process alive by itself.
        val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "bibi-awg-watchdog").apply { isDaemon = true }
        }
        scheduler.scheduleWithFixedDelay(::tick, FIRST_TICK_DELAY_MS, TICK_MS, TimeUnit.MILLISECONDS)
        synchronized(lock) {
            // A stop() that came after the last cancel check leaves no watchdog and no UP behind.
            if (stopped) {
                scheduler.shutdownNow()
                throw fail("cancelled", "подключение отменено")
            }
            watchdog = scheduler
        }
    }

    /** Один шаг дозора под защитой: исключение не должно убить поток. */
    private fun tick() {
        try {
            tickUnsafe()
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so the executor still sees the shutdown after the
            // exception is swallowed.
            Thread.currentThread().interrupt()
        } catch (t: Throwable) {
            // Only the exception class name goes into the note, not its message.
            BibiTunnelState.addNote("сбой наблюдения: ${t.javaClass.simpleName}")
        }
    }

    private fun tickUnsafe() {
        if (stopped) return

        val stats = currentStats()
        val now = System.currentTimeMillis()
        stats?.let(::publish)

        // Первый тик отсчитывает интервал проб от старта дозора.
        if (lastProbeOkAt == 0L) lastProbeOkAt = now
        // Missing stats or a zero handshake time give Long.MAX_VALUE, which counts as stale. The
        // tick then skips rebinding and probing and goes to the liveness check and reconnect. For
        // example, a handshake 200 s old exceeds 190 000 and is stale.
        val handshakeAge = stats?.lastHandshakeEpochMs?.takeIf { it != 0L }
            ?.let { now - it } ?: Long.MAX_VALUE

        val networkChanged = takeNetworkChange()
        val staleHandshake = handshakeAge > STALE_HANDSHAKE_MS

        // Точки до смены сети к новой сети не относятся.
        if (networkChanged) trafficWindow.clear()
        stats?.let { current ->
            trafficWindow += BibiTunnelLiveness.Point(now, current.txBytes, current.rxBytes)
            // This keeps only points from the last 10 s. For example, at now=30 000 a point at 19
            // 000 is dropped.
            trafficWindow.removeAll { now - it.at > BibiTunnelLiveness.WINDOW_MS }
        }

        // If rebinding or the probe after it fails, control falls past the else branch to the
        // liveness check and reconnect. A stale handshake skips the rebind attempt entirely.
        if (networkChanged && !staleHandshake) {
            // Сеть сменилась: сначала пробуем пересоздать сокеты без переподключения.
            BibiTunnelState.addNote("смена сети: пересоздаём сокеты")
            if (rebindAndProtect() && probeOnce()) {
                BibiTunnelState.addNote(AwgSocketRebind.note(AwgSocketRebind.Outcome.OK))
                lastProbeOkAt = System.currentTimeMillis()
                probeFailures = 0
                txAtLastProbe = currentStats()?.let { sentBytes(it) } ?: -1L
                // -1 makes the next tick take a fresh receive base instead of comparing against
                // counts from before the rebind.
                rxAtLastTick = -1L
                return
            }
        } else if (!staleHandshake) {
            // Рост принятых байт с прошлого тика — путь жив, проба не нужна.
            val rxNow = stats?.let { it.tunRxBytes ?: it.rxBytes }
            // rxAtLastTick must be at least 0, so the first reading after a reset only records a
            // base and is never counted as growth.
            if (rxNow != null && rxAtLastTick >= 0 && rxNow > rxAtLastTick) {
                rxAtLastTick = rxNow
                lastProbeOkAt = now
                probeFailures = 0
                txAtLastProbe = stats?.let { sentBytes(it) } ?: txAtLastProbe
                return
            }

            if (rxNow != null) rxAtLastTick = rxNow
            stats ?: return

            // Пробуем путь, только если с прошлой пробы что-то ушло в туннель.
            val txNow = sentBytes(stats)
            val sentSinceLastProbe = txAtLastProbe >= 0 && txNow > txAtLastProbe
            // On the first reading this only sets the base. sentSinceLastProbe was already
            // computed as false, so this tick never probes.
            if (txAtLastProbe < 0) txAtLastProbe = txNow
            if (!sentSinceLastProbe) return
            // For example, if the path was confirmed at t=0 and bytes were sent at t=5 s, the
            // probe waits for the first tick after t=20 s.
            if (now - lastProbeOkAt < PROBE_INTERVAL_MS) return

            val alive = probeOnce()
            // Базу берём после пробы, чтобы её собственные байты не сочлись ростом.
            txAtLastProbe = currentStats()?.let { sentBytes(it) } ?: txNow

            if (alive) {
                lastProbeOkAt = System.currentTimeMillis()
                probeFailures = 0
                return
            }
            probeFailures++
            BibiTunnelState.addNote("проба пути не прошла ($probeFailures)")
            // lastProbeOkAt is not moved on failure, so the 20 s gate stays open. Further probes
            // run on the next ticks that see new sent bytes, until the third consecutive failure.
            if (probeFailures < PROBE_FAILURES_BEFORE_RECONNECT) return
        }

        // Перед переподключением: трафик в окне может доказать, что туннель жив.
        if (BibiTunnelLiveness.spareAfterFailure(networkChanged, trafficWindow, now)) {
            BibiTunnelState.addNote("проба не ответила, но данные идут в обе стороны — туннель не трогаем")
            probeFailures = 0
            lastProbeOkAt = now
            txAtLastProbe = stats?.let { sentBytes(it) } ?: -1L
            return
        }

        if (networkChanged) {
            BibiTunnelState.addNote("смена сети: переподвязка не помогла, переподключение")
        } else if (staleHandshake) {
            BibiTunnelState.addNote("рукопожатие устарело: переподключение")
        } else {
            BibiTunnelState.addNote("путь не отвечает: переподключение")
        }

        // reconnect runs on the watchdog's only thread and can sleep through backoffs, so no tick
        // starts until it returns. The fixed delay is counted from the end of the previous tick.
        reconnect()
        // После переподключения сбрасываем всё состояние дозора.
        probeFailures = 0
        lastProbeOkAt = System.currentTimeMillis()
        txAtLastProbe = currentStats()?.let { sentBytes(it) } ?: -1L
        rxAtLastTick = -1L
        trafficWindow.clear()
    }

    /** Отправленные байты: счётчик TUN, если движок его отдаёт, иначе транспортный. */
    private fun sentBytes(stats: AwgStats): Long = stats.tunTxBytes ?: stats.txBytes

    /** Пересоздаёт транспортные сокеты движка и выводит их из-под VPN; true — успешно. */
    private fun rebindAndProtect(): Boolean {
        val currentHandle = handle.takeIf { it != NO_HANDLE } ?: return false
        val currentHost = host ?: return false
        val outcome = AwgSocketRebind.run(object : AwgSocketRebind.Steps {
            override fun kick() = AwgNative.kick(currentHandle)
            override fun rebind() = AwgNative.rebind(currentHandle)
            override fun socketV4() = AwgNative.socketV4(currentHandle)
            override fun socketV6() = AwgNative.socketV6(currentHandle)
            override fun protect(fd: Int) = currentHost.protectSocket(fd)
        })
        if (outcome != AwgSocketRebind.Outcome.OK) BibiTunnelState.addNote(AwgSocketRebind.note(outcome))
        return outcome == AwgSocketRebind.Outcome.OK
    }

    /**
     * Перезапуск движка после обрыва: до [MAX_RECONNECTS] попыток с паузой
     * [backoffMs] между ними; если не вышло — [BibiTunnelHost.onFatal].
     */
    private fun reconnect() {
        // Without host, peer or config, stop has already cleared them and there is nothing to
        // restart.
        val currentHost = host ?: return
        val currentPeer = peer ?: return
        val currentConfig = config ?: return
        currentHost.onStatus(BibiTunnelStatus.ESTABLISHING)

        for (attempt in 1..MAX_RECONNECTS) {
            if (stopped) return
            stopEngine()
            try {
                startEngine(currentPeer, currentConfig, currentHost)
                awaitTraffic(currentConfig, currentHost, deadlineMs = RECONNECT_BUDGET_MS)
                BibiTunnelState.addNote("восстановлено с попытки $attempt")
                currentHost.onStatus(BibiTunnelStatus.UP)
                return
            } catch (e: BibiTunnelException) {
                // Остановка или отмена — выходим молча.
                if (stopped || e.code == "cancelled") return
                BibiTunnelState.addNote("попытка $attempt: ${e.code}")
            }
            // Пауза перед следующей попыткой; смена сети её прерывает.
            val backoffEnd = System.currentTimeMillis() + backoffMs(attempt)
            // The pause is checked every 200 ms, so stop or a network change ends it within about
            // that long.
            while (!stopped && !networkChanged.get() && System.currentTimeMillis() < backoffEnd) {
                Thread.sleep(200)
            }
            // The flag is cleared after every pause, so a change already handled by the reconnect
            // does not also trigger a rebind on the next tick.
            networkChanged.set(false)
        }

        // onFatal is reported only if stop was not requested, and the engine is turned off first
        // so no half-started handle stays up.
        if (!stopped) {
            stopEngine()
            currentHost.onFatal(
                "reconnect_exhausted",
                BibiErrorClass.TIMEOUT,
                "туннель не восстановился"
            )
        }
    }

    // === рукопожатие и проба пути ===

    /** Последние счётчики движка; null — движок не поднят или счётчики не разобрались. */
    private fun currentStats(): AwgStats? {
        val h = handle.takeIf { it != NO_HANDLE } ?: return null
        // The snapshot is replaced only when parsing succeeds. A failed parse returns null but
        // keeps the previous lastStats.
        return AwgStats.parse(AwgNative.stats(h))?.also { lastStats = it }
    }

    /**
     * Ждёт, пока туннель не пронесёт данные: шлёт DNS-запросы через туннель
     * и следит за рукопожатием движка до [AwgStartupCriteria.isUp] или дедлайна.
     */
    private fun awaitTraffic(
        config: BibiTunnelConfig,
        host: BibiTunnelHost,
        deadlineMs: Long,
    ) {
        // Startup requires an IPv4 DNS server and fails with bad_config without one, since there
        // is nothing to probe.
        val server = config.dns.firstOrNull { isIpv4Literal(it) }
            ?: throw fail("bad_config", "нет DNS-сервера IPv4 для проверки туннеля")

        val deadline = System.currentTimeMillis() + deadlineMs
        // Засчитываем ответ на любой из посланных запросов, а не только на последний.
        val sentIds = HashSet<Int>()
        var handshakeSeen = false

        // This socket is not passed to protectSocket, so its queries go through the tunnel under
        // test.
        DatagramSocket().use { socket ->
            socket.soTimeout = PROBE_TIMEOUT_MS
            val resolverAddress = InetAddress.getByName(server)
            // Zero makes the first pass send at once. After that a query goes out every
            // PROBE_RESEND_MS, roughly 15 queries in a 15 s budget.
            var nextSendAt = 0L

            while (System.currentTimeMillis() < deadline) {
                if (stopped) {
                    throw fail("cancelled", "подключение отменено")
                }

                if (System.currentTimeMillis() >= nextSendAt) {
                    // Ошибка отправки не фатальна: запрос повторится.
                    val query = DnsProbe.query()
                    sentIds.add(query.id)
                    try {
                        socket.send(
                            DatagramPacket(query.packet, query.packet.size, resolverAddress, 53)
                        )
                    } catch (e: Exception) {
                        // повторим на следующем круге
                    }
                    nextSendAt = System.currentTimeMillis() + PROBE_RESEND_MS
                }

                // 512 bytes is the classic DNS size over UDP; a longer datagram is cut to fit the
                // buffer.
                val receive = ByteArray(512)
                val packet = DatagramPacket(receive, receive.size)
                val responded = try {
                    socket.receive(packet)
                    DnsProbe.isAnswerToAny(sentIds, receive, packet.length)
                } catch (e: Exception) {
                    false
                }

                val stats = currentStats()
                // HANDSHAKE_OK is reported only once per call, on the first snapshot with a
                // nonzero handshake time.
                if (!handshakeSeen && stats != null && stats.lastHandshakeEpochMs > 0) {
                    host.onStatus(BibiTunnelStatus.HANDSHAKE_OK)
                    handshakeSeen = true
                }

                if (AwgStartupCriteria.isUp(handshakeSeen, responded)) {
                    return
                }
            }
        }

        // Коды различают: рукопожатия не было вовсе или оно было, а данные не идут.
        if (handshakeSeen) {
            throw BibiTunnelException(
                AwgStartupCriteria.failureCode(true),
                BibiErrorClass.HANDSHAKE_FAILED,
                "рукопожатие прошло, но данные не идут"
            )
        }
        throw BibiTunnelException(
            AwgStartupCriteria.failureCode(false),
            BibiErrorClass.TIMEOUT,
            "узел не ответил на рукопожатие"
        )
    }

    /** Ответил ли большой пинг последнего [checkPath]. */
    @Volatile private var checkCarriedData = false

    /**
     * DNS-проба пути через туннель: true, если до [timeoutMs] пришёл ответ
     * на любой из посланных запросов.
     */
    private fun probeOnce(timeoutMs: Long = WATCHDOG_PROBE_TIMEOUT_MS): Boolean {
        // Without a config or an IPv4 DNS server the result is false, which the watchdog counts as
        // a failed probe.
        val cfg = config ?: return false
        val server = cfg.dns.firstOrNull { isIpv4Literal(it) } ?: return false
        val deadline = System.currentTimeMillis() + timeoutMs
        return try {
            DatagramSocket().use { socket ->
                val resolverAddress = InetAddress.getByName(server)
                val sentIds = HashSet<Int>()
                var nextSendAt = 0L
                var answered = false
                while (!answered) {
                    val remainingMs = deadline - System.currentTimeMillis()
                    if (remainingMs <= 0) break
                    if (System.currentTimeMillis() >= nextSendAt) {
                        val query = DnsProbe.query()
                        sentIds.add(query.id)
                        // A send error here escapes to the outer catch and fails the whole probe,
                        // unlike awaitTraffic, which keeps retrying.
                        socket.send(DatagramPacket(query.packet, query.packet.size, resolverAddress, 53))
                        nextSendAt = System.currentTimeMillis() + PROBE_RESEND_MS
                    }
                    // The floor of 1 matters because a socket timeout of 0 would make receive wait
                    // forever. The cap at the resend interval wakes the loop in time to resend.
                    // For example, 3 400 ms left gives 1 000, and 300 ms left gives 300.
                    socket.soTimeout = minOf(remainingMs, PROBE_RESEND_MS).toInt().coerceAtLeast(1)
                    val receive = ByteArray(512)
                    val packet = DatagramPacket(receive, receive.size)
                    try {
                        socket.receive(packet)
                        answered = DnsProbe.isAnswerToAny(sentIds, receive, packet.length)
                    } catch (e: SocketTimeoutException) {
                        // ответа пока нет — ждём дальше до дедлайна
                    }
                }
                answered
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun publish(stats: AwgStats) {
        // After stop, no snapshot is published over the cleared state.
        if (stopped) return
        BibiTunnelState.metrics = BibiTunnelMetrics(
            bytesUp = stats.txBytes,
            bytesDown = stats.rxBytes,
            sinceEpochMs = startedAtMs,
            tunTxBytes = stats.tunTxBytes,
            tunRxBytes = stats.tunRxBytes
        )
        // Нулевое время рукопожатия не публикуем.
        if (stats.lastHandshakeEpochMs > 0) BibiTunnelState.handshakeMs = stats.lastHandshakeEpochMs
    }

    // === разбор credentials ===

    /** Разбирает JSON-credentials узла AmneziaWG. */
    private fun parsePeer(credentialsJson: String): AwgPeerParams {
        return try {
            val root = JSONObject(credentialsJson)
            // kind must equal "amneziawg" exactly, and a missing kind fails too.
            if (root.optString("kind") != PROTOCOL) {
                // fail returns BibiTunnelException, not JSONException, so this passes through the
                // catch below unchanged.
                throw fail("bad_config", "credentials не AmneziaWG")
            }
            val obfuscation = root.getJSONObject("obfuscation")
            AwgPeerParams(
                serverPublicKeyB64 = root.getString("serverPublicKey"),
                presharedKeyB64 = root.optString("presharedKey").ifEmpty { null },
                persistentKeepalive = root.optInt("persistentKeepalive", DEFAULT_KEEPALIVE),
                obfuscation = AwgObfuscation(
                    jc = obfuscation.getInt("jc"),
                    jmin = obfuscation.getInt("jmin"),
                    jmax = obfuscation.getInt("jmax"),
                    s1 = obfuscation.getInt("s1"),
                    s2 = obfuscation.getInt("s2"),
                    h1 = obfuscation.getLong("h1"),
                    h2 = obfuscation.getLong("h2"),
                    h3 = obfuscation.getLong("h3"),
                    h4 = obfuscation.getLong("h4"),
                    special = buildMap {
                        for (slot in listOf("i1", "i2", "i3", "i4", "i5")) {
                            obfuscation.optString(slot).takeIf { it.isNotEmpty() }?.let { put(slot, it) }
                        }
                    },
                ),
                // Приватный ключ клиента, если он есть в credentials.
                privateKeyB64 = root.optString("privateKey").ifEmpty { null }
            )
        } catch (e: JSONException) {
            // Недостающие поля — ошибка конфигурации.
            throw fail("bad_config", "неполные параметры AmneziaWG")
        }
    }

    private fun fail(code: String, message: String): BibiTunnelException =
        BibiTunnelException(code, BibiErrorClass.UNKNOWN, message)

    // === заметки для диагностики (значения секретов не пишем) ===

    companion object {
        const val PROTOCOL = "amneziawg"

        const val CODE_NOT_IMPLEMENTED = "amneziawg_not_implemented"

        private const val NO_HANDLE = -1
        private const val DEFAULT_KEEPALIVE = 25

        /** Задержка до первого тика дозора. */
        const val FIRST_TICK_DELAY_MS = 2_000L

        /** Период дозора. */
        private const val TICK_MS = 2_000L

        /** Не чаще этого дозор пробует путь, когда данные уходят, а ответов не видно. */
        const val PROBE_INTERVAL_MS = 20_000L

        /** Таймаут пробы пути по умолчанию. */
        private const val WATCHDOG_PROBE_TIMEOUT_MS = 5_000L

        /** Сколько подряд неудачных проб терпим до переподключения. */
        const val PROBE_FAILURES_BEFORE_RECONNECT = 3

        /** Рукопожатие старше этого считаем устаревшим. */
        const val STALE_HANDSHAKE_MS = 190_000L

        /** Попыток переподключения за один обрыв. */
        const val MAX_RECONNECTS = 2

        /** Пауза после неудачной попытки [attempt]: 2, 4, 8, 16, затем 30 с. */
        internal fun backoffMs(attempt: Int): Long = minOf(30_000L, 1_000L shl attempt.coerceIn(1, 5))

        /** Таймаут одного приёма ответа при старте. */
        private const val PROBE_TIMEOUT_MS = 1_000

        /** Таймаут DNS-пробы после неответа на большой пинг. */
        private const val CONFIRM_SMALL_MS = 2_000L

        /** Таймаут большого пинга в [checkPath]. */
        private const val CONFIRM_ECHO_MS = 3_000L

        /** Интервал повтора DNS-запроса. */
        private const val PROBE_RESEND_MS = 1_000L

        /** Дедлайн старта, если конфиг его не задаёт. */
        private const val CONNECT_BUDGET_MS = 15_000L

        /** Дедлайн каждой попытки переподключения. */
        private const val RECONNECT_BUDGET_MS = 12_000L

        /** IPv4-адрес в десятичной записи. */
        internal fun isIpv4Literal(value: String): Boolean = IPV4.matches(value)

        /**
         * Числовой IP: IPv4 или строка с ':', в которой только буквы,
         * цифры, ':' и '.'.
         */
        internal fun isIpLiteral(address: String): Boolean {
            if (IPV4.matches(address)) return true
            if (':' !in address) return false
            return address.all { it.isLetterOrDigit() || it == ':' || it == '.' }
        }

        private val IPV4 =
            Regex("""^(25[0-5]|2[0-4]\d|1?\d?\d)(\.(25[0-5]|2[0-4]\d|1?\d?\d)){3}$""")

        /**
         * Заметка о ключах: откуда ключ устройства и первые 8 символов
         * публичных ключей устройства и узла.
         */
        internal fun keyNote(privateKey: ByteArray, imported: Boolean, serverKeyB64: String): String {
            val imported = if (imported) "из конфигурации" else "из Keystore"
            val server = try {
                // The key is decoded and re-encoded, so the 8-character prefix is in standard
                // Base64 whatever form the input used.
                Base64.getEncoder().encodeToString(AwgUapi.decodeKey(serverKeyB64, "serverPublicKey"))
                    .take(8)
            } catch (e: Exception) {
                "?"
            }
            val device = try {
                Base64.getEncoder().encodeToString(X25519.publicFromPrivate(privateKey)).take(8)
            } catch (e: Exception) {
                // If no public key can be derived, the note gives only the key length.
                return "ключ устройства $imported: не разбирается (${privateKey.size} байт); ключ узла $server…"
            }
            return "ключ устройства $imported: $device…; ключ узла $server…"
        }

        /** Параметры обфускации; для I1–I5 — только длины. */
        internal fun obfuscationNote(obfuscation: AwgObfuscation): String {
            val special = obfuscation.special.entries.joinToString(" ") { "${it.key}=${it.value.length}б" }
            // Only all four being zero counts as not set.
            val h = "H1..H4 " + if (obfuscation.h1 == 0L && obfuscation.h2 == 0L &&
                obfuscation.h3 == 0L && obfuscation.h4 == 0L
            ) "не заданы" else "заданы"
            return "awg: Jc=${obfuscation.jc} Jmin=${obfuscation.jmin} Jmax=${obfuscation.jmax} " +
                "S1=${obfuscation.s1} S2=${obfuscation.s2}, $h, " +
                (if (special.isEmpty()) "I1-I5 нет" else special)
        }
    }
}
