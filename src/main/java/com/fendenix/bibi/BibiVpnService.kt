/*
 * Runs the VPN. A start intent puts the service in the foreground and passes the config to one
 * worker thread. The worker parses a method plan, builds the tun interface and starts one method's
 * adapter. A one-second tick on that worker feeds BibiMethodWatchdog, acts on its decisions,
 * probes for a return to VLESS and raises the kill-switch alert. Failures go to failed, which
 * moves to the next method until the plan's circle is done, and then to fail, which holds or
 * releases the interface. Plan, index and hold state change only on the worker; tun and adapter
 * are also read from other threads.
 */
package com.fendenix.bibi

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * VPN-сервис: поднимает интерфейс, запускает адаптер протокола из конфига и публикует
 * состояние в [BibiTunnelState]. Вся работа идёт по очереди на одном рабочем потоке.
 */
class BibiVpnService : VpnService(), BibiTunnelHost {

  /**
   * With a single thread, every start, failure, tick and shutdown step runs in submission order,
   * so a stop queued after a start runs after it. The daemon thread does not keep the process
   * alive.
   */
  private val worker = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "bibi-vpn").apply { isDaemon = true }
  }

  /** Интерфейс VPN; null — не поднят. */
  @Volatile private var tun: ParcelFileDescriptor? = null

  /** Адаптер запущенного метода; остановка читает его с главного потока, чтобы прервать старт. */
  @Volatile private var adapter: BibiTunnelAdapter? = null

  /**
   * plan is the last config that parsed; it is null before the first start and after shutdown.
   */
  private var plan: BibiMethodPlan? = null
  /**
   * The position in plan.methods of the method last passed to runMethod; it stays in place after a
   * failure, so retryHeld reruns that same method.
   */
  private var index = 0

  /** Решает о смене метода; есть, только когда в плане больше одного метода. */
  private var watchdog: BibiMethodWatchdog? = null
  /**
   * Created by the first start and cancelled only in shutdown, so a later start keeps the same
   * schedule.
   */
  private var tick: ScheduledFuture<*>? = null
  /**
   * true until the default-network callback reports a loss; the watchdog and the cap timer get it
   * with each decision.
   */
  private var hasNetwork = true

  /** Возврат к VLESS, пока работает запасной метод плана, чей главный метод — VLESS-Reality. */
  private var vlessReturn = BibiVlessReturn()

  /** Kill switch плана: после отказа интерфейс держится (трафик заблокирован) до потолка удержания. */
  private var killSwitch: BibiKillSwitch? = null
  /**
   * The pending retryHeld after a hold; endHold cancels it.
   */
  private var retry: ScheduledFuture<*>? = null
  /**
   * Each arm schedules capReached on the worker and also sets a wake alarm with the same delay.
   * This way the cap is also reached while the device sleeps. The handle receives the scheduled
   * future and this service.
   */
  private val capTimer = BibiCapTimer { delayMs ->
    BibiVpnServiceCapHandle(worker.schedule(::capReached, delayMs, TimeUnit.MILLISECONDS), this)
      .also { setWakeAlarm(delayMs) }
  }

  /** Когда показать оповещение об оффлайне; null — не ждём. */
  private var alertAt: Long? = null
  /**
   * extend gives a duration to acquire the wake lock for, or null when none is needed; released
   * marks the end of the alarm's work.
   */
  private val awake = BibiAwakeWindow()
  /**
   * Created on the first cap alarm. It is not reference counted, so one release frees it however
   * many times it was acquired.
   */
  private val wakeLock by lazy {
    (getSystemService(Context.POWER_SERVICE) as PowerManager)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bibi:cap")
      .apply { setReferenceCounted(false) }
  }
  /**
   * network is the current default network; networkKey is the last key computed for one, and
   * comparing keys tells a real change of network from a reconnect.
   */
  private var network: Network? = null
  private var networkKey: String? = null
  /**
   * Non-null once registered, which makes any later watchNetwork call do nothing.
   */
  private var networkWatch: ConnectivityManager.NetworkCallback? = null

  /**
   * Handles three kinds of intent: stop, cap alarm, and start with a config. A null intent or a
   * start without config returns without doing anything.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      // stopSelf(startId) stops the service only if no newer start command arrived, so a start
      // sent right after a stop keeps the service running.
      shutdown { stopSelf(startId) }
      return START_NOT_STICKY
    }
    if (intent?.action == ACTION_CAP_ALARM) {
      // Устройство могло спать: пока работа будильника идёт, держим его бодрствующим.
      awake.extend(now(), CAP_AWAKE_MS)?.let { wakeLock.acquire(it) }
      // capReached runs on the worker in order with everything else. The finally block frees the
      // wake lock even if capReached throws.
      worker.execute {
        try {
          capReached()
        } finally {
          if (wakeLock.isHeld) wakeLock.release()
          awake.released()
        }
      }
      return START_NOT_STICKY
    }
    val configJson = intent?.getStringExtra(EXTRA_CONFIG) ?: return START_NOT_STICKY
    // The service enters the foreground on the calling thread before any work is queued, since
    // starting a method may take a while.
    goForeground()
    worker.execute { start(configJson) }
    return START_NOT_STICKY
  }

  /**
   * The revocation is recorded before shutdown; the next start that parses its config clears the
   * mark.
   */
  override fun onRevoke() {
    BibiVpnRevoked.mark(this)
    shutdown { stopSelf() }
  }

  /**
   * shutdown queues its cleanup before worker.shutdown. An executor that is shut down still runs
   * tasks already queued, so the cleanup runs.
   */
  override fun onDestroy() {
    shutdown {}
    worker.shutdown()
    super.onDestroy()
  }

  // === хост туннеля ===

  override fun tunFd(): Int = tun?.fd ?: -1

  /**
   * The caller gets its own descriptor and owns it. detachFd keeps the duplicate's wrapper from
   * closing it. The result is -1 when there is no interface or the dup fails.
   */
  override fun dupTunFd(): Int = try {
    tun?.dup()?.detachFd() ?: -1
  } catch (e: IOException) {
    -1
  }

  /**
   * VpnService.protect sends this socket's traffic outside the tunnel, so the adapter's own
   * connection does not loop through it.
   */
  override fun protectSocket(socketFd: Int): Boolean = protect(socketFd)

  /**
   * The state is updated on the calling thread; only the end-of-hold check goes to the worker.
   */
  override fun onStatus(status: BibiTunnelStatus) {
    BibiTunnelState.setStatus(status)
    if (status == BibiTunnelStatus.UP) worker.execute(::recovered)
  }

  /**
   * The failure is handed to the worker, so it is ordered with ticks and starts whatever thread
   * reports it.
   */
  override fun onFatal(code: String, errorClass: BibiErrorClass, message: String) {
    worker.execute { failed(code, errorClass, message) }
  }

  // === для функций-адаптеров BibiVpnService* ===

  internal fun closeQuietly(descriptor: ParcelFileDescriptor) {
    try {
      descriptor.close()
    } catch (e: IOException) {
      // уже закрыт
    }
  }

  /** IP-литерал — как есть, без DNS; иначе null. */
  internal fun literalAddress(name: String): Array<InetAddress>? =
    if (AmneziaWgAdapter.isIpLiteral(name)) arrayOf(InetAddress.getByName(name)) else null

  /**
   * Uses system DNS and throws UnknownHostException when the name does not resolve.
   */
  internal fun lookup(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

  /** Снимает будильник сервиса [action] с кодом [requestCode]. */
  internal fun cancelWakeAlarm(action: String, requestCode: Int) {
    (getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(wakeIntent(action, requestCode))
  }

  /**
   * The same action and request code give an equal PendingIntent, so setting the alarm again
   * replaces the earlier one, and cancelWakeAlarm with the same values removes it.
   */
  private fun wakeIntent(action: String, requestCode: Int): PendingIntent = PendingIntent.getService(
    this, requestCode, Intent(this, BibiVpnService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE,
  )

  /** Будит сервис через [delayMs] и в глубоком сне (точно, если система это разрешает). */
  private fun setWakeAlarm(delayMs: Long) {
    val alarms = getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // at is on the elapsedRealtime clock, which ELAPSED_REALTIME_WAKEUP expects; for example, now
    // 1_000_000 and a delay of 30_000 give 1_030_000.
    val at = now() + delayMs
    val operation = wakeIntent(ACTION_CAP_ALARM, CAP_REQUEST_CODE)
    // Before Android 12 exact alarms need no grant. From Android 12 without the grant, an inexact
    // alarm is set, and it may fire later than at.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
      alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, operation)
    } else {
      alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, operation)
    }
  }

  // === рабочий поток ===

  /** Часы решений сервиса: идут и в глубоком сне. */
  private fun now() = SystemClock.elapsedRealtime()

  private fun start(configJson: String) {
    // A config that fails to parse never reaches the method setup below.
    val next = try {
      BibiMethodPlan.parse(configJson)
    } catch (e: BibiTunnelException) {
      // Без плана отказ ничего не держит: прежний туннель освобождается.
      plan = null
      killSwitch = null
      // With killSwitch null, fail always takes the release branch, so the previous adapter and
      // interface are freed.
      fail(e.code, e.errorClass, e.message ?: e.code)
      return
    }
    // The revoked mark is cleared only once a config has parsed.
    BibiVpnRevoked.clear(this)
    // Новый старт при работающем плане оставляет работающий метод, если он есть в новом плане.
    val keep = BibiMethodPlan.keepIndex(next, plan?.methods?.getOrNull(index)?.takeIf { adapter != null })
    plan = next
    // A one-method plan has no watchdog. Failures then go straight to fail, the tick does not
    // watch the method, and no VLESS return runs.
    watchdog = if (next.methods.size > 1) BibiMethodWatchdog(next.switchAfterMs) else null
    vlessReturn = BibiVlessReturn()
    // The previous plan's hold is ended before killSwitch is replaced, which cancels its retry,
    // cap timer and alert.
    endHold()
    killSwitch = if (next.killSwitch) BibiKillSwitch() else null
    BibiTunnelState.killSwitchReleased = false
    watchNetwork()
    // Only the first start schedules the tick; a later start finds it in place, as it does the
    // network callback.
    if (tick == null) tick = worker.scheduleWithFixedDelay(::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
    // For example, keepIndex 1 gives runMethod(1, "keep"), and null gives the plan's activeIndex
    // with reason "start".
    runMethod(keep ?: next.activeIndex, if (keep != null) "keep" else "start")
  }

  /** Запускает метод [i] плана: адрес узла, интерфейс, адаптер; [budgetMs] — дедлайн старта. */
  private fun runMethod(i: Int, reason: String, budgetMs: Long? = null) {
    // Without a plan, for instance after shutdown, nothing is started.
    val method = plan?.methods?.get(i) ?: return
    // The old adapter is stopped before the new interface is built, so two adapters never run at
    // once.
    adapter?.stop()
    adapter = null
    index = i
    // The reason written here is "keep", "start", "retry", "network", "vless_return" or the
    // failure code that caused a switch.
    BibiActiveMethod.write(this, method.id, i, reason)
    watchdog?.onMethodStarting()
    // Leaving the first method for a fallback on a plan whose first method is on Xray starts the
    // timing of the VLESS return.
    if (i != 0 && returnsToVless()) vlessReturn.ensureScheduled(now())
    try {
      // Only the first resolved address is used. The config gets it in place of the host name; if
      // hostAddress is null, the name stays.
      val endpoint = resolve(method.config.host, BibiVpnServiceLookupEndpoint(this)).firstOrNull()
        ?: throw BibiTunnelException("dns_failed", BibiErrorClass.DNS, "адрес узла не разрешился")
      val config = method.config.copy(
        host = endpoint.hostAddress ?: method.config.host,
        connectBudgetMs = budgetMs ?: method.config.connectBudgetMs,
      )
      // Each bypass host is resolved here. A name that does not resolve gets an empty list, which
      // select receives as it is.
      val bypass = BibiBypassAddresses.select(config.bypassHosts.map { host ->
        host to resolve(host, BibiVpnServiceLookupBypass(this)).mapNotNull { it.hostAddress }
      })
      // The interface exists before the adapter starts, because the adapter reaches it through
      // tunFd and dupTunFd of this host.
      establish(config, bypass)
      // isLockdownEnabled exists from Android 10; on older versions the stored value is left
      // unchanged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) BibiTunnelState.lockdown = isLockdownEnabled
      // Any protocol other than Xray's is run by AmneziaWgAdapter.
      val next = if (config.protocol == XrayAdapter.PROTOCOL) XrayAdapter() else AmneziaWgAdapter(this)
      adapter = next
      next.start(config, this)
      // start returns only when the tunnel is up, so the watchdog learns of a started method only
      // after success.
      watchdog?.onMethodStarted(now())
    } catch (e: BibiTunnelException) {
      // cancelled — старт прервала остановка сервиса.
      if (e.code != CANCELLED) failed(e.code, e.errorClass, e.message ?: e.code)
    }
  }

  /** Адреса имени: литерал без DNS, иначе [lookup]; не разрешилось — пусто. */
  private fun resolve(host: String, lookup: (String) -> Array<InetAddress>): List<InetAddress> = try {
    (BibiVpnServiceLiteralAddress(this)(host) ?: lookup(host)).toList()
  } catch (e: UnknownHostException) {
    emptyList()
  }

  /** Поднимает интерфейс для [config]; прежний интерфейс закрывается после замены. */
  private fun establish(config: BibiTunnelConfig, bypass: List<String>) {
    val cidr = if (config.protocol == XrayAdapter.PROTOCOL) XrayAdapter.TUN_ADDRESS else config.address
    val next = BibiIpv6Fallback.establish(BibiTunnelState::addNote) { withIpv6 ->
      try {
        val builder = Builder()
          .setSession(SESSION)
          .setMtu(config.mtu)
          .addAddress(cidr.substringBefore('/'), cidr.substringAfter('/').toInt())
          .addRoute("0.0.0.0", 0)
        if (withIpv6) builder.addAddress(BibiIpv6Fallback.ADDRESS, BibiIpv6Fallback.PREFIX).addRoute("::", 0)
        BibiVlessDns.serversFor(config.protocol, config.dns).forEach { builder.addDnsServer(it) }
        // excludeRoute exists only from Android 13; on older versions excluded routes and bypass
        // addresses are not applied. Each bypass address becomes a /32 route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          (config.excludedRoutes + bypass.map { "$it/32" }).forEach { route ->
            builder.excludeRoute(IpPrefix(InetAddress.getByName(route.substringBefore('/')), route.substringAfter('/').toInt()))
          }
        }
        for (app in BibiDisallowedApps.filter(config.disallowedApps, packageName)) {
          try {
            builder.addDisallowedApplication(app)
          } catch (e: PackageManager.NameNotFoundException) {
            // не установлено — исключать нечего
          }
        }
        // establish returns null when the app has no VPN consent, and the elvis below then throws
        // the no-permission code.
        builder.establish()
      } catch (e: RuntimeException) {
        // Any RuntimeException from the builder becomes tun_failed, keeping only the exception's
        // class name.
        throw BibiTunnelException("tun_failed", BibiErrorClass.UNKNOWN, "интерфейс не создан: ${e.javaClass.simpleName}")
      } ?: throw BibiTunnelException(BibiIpv6Fallback.CODE_NO_PERMISSION, BibiErrorClass.UNKNOWN, "нет разрешения на VPN")
    }
    // Because the old interface is closed only after establish succeeded, an exception above
    // leaves it open and in place.
    tun?.let(BibiVpnServiceCloseQuietly(this))
    tun = next
  }

  /**
   * Отказ метода: пока круг плана не пройден, запускается следующий метод; иначе — [fail].
   */
  private fun failed(code: String, errorClass: BibiErrorClass, message: String) {
    val methods = plan?.methods
    val guard = watchdog
    // Without a watchdog, as in a one-method plan, every failure goes straight to fail.
    if (methods != null && guard != null) {
      guard.noteGuardSwitch()
      if (!guard.guardCircleDone(methods.size)) {
        BibiTunnelState.addNote("метод ${methods[index].id}: $code — следующий метод")
        // For example, with 3 methods and index 2 failing, the next method is (2 + 1) % 3 = 0,
        // started with the failure code as its reason.
        runMethod((index + 1) % methods.size, code)
        return
      }
    }
    fail(code, errorClass, message)
  }

  /**
   * Отказ туннеля, статус FAILED с кодом. С kill switch интерфейс держится и старт повторяется,
   * пока не исчерпан потолок удержания; без него адаптер и интерфейс освобождаются.
   */
  private fun fail(code: String, errorClass: BibiErrorClass, message: String) {
    // Holding needs both a kill switch and an open interface; with no interface there is nothing
    // to hold, so everything is released.
    if (killSwitch != null && tun != null) hold() else {
      release()
      stopForeground(STOP_FOREGROUND_REMOVE)
    }
    BibiTunnelState.setFailure(code, errorClass, message)
  }

  private fun hold() {
    val guard = killSwitch ?: return
    val cap = plan?.killSwitchHoldCapMs ?: return
    // The adapter stops while tun stays open, so traffic is still routed into an interface that
    // nothing carries.
    adapter?.stop()
    adapter = null
    val now = now()
    guard.onOutage(now)
    BibiTunnelState.holdingInterface = true
    // alertAt is a point on the elapsedRealtime clock; the tick shows the alert once now reaches
    // it.
    guard.alertDelayMs(now)?.let { alertAt = now + it }
    val left = guard.holdLeftMs(now, cap)
    // If the cap has already run out, the hold ends at once, and no timer or retry is set.
    if (BibiKillSwitch.capReached(left)) return releaseHold()
    capTimer.arm(left, hasNetwork)
    // A retry that fails goes back through failed and fail, which schedules the next one, so
    // retries repeat every RETRY_MS until the tunnel is up or the cap is reached.
    retry = worker.schedule(::retryHeld, RETRY_MS, TimeUnit.MILLISECONDS)
  }

  /** Новая попытка под kill switch: не дольше остатка потолка удержания. */
  private fun retryHeld() {
    val guard = killSwitch ?: return
    val current = plan ?: return
    val own = current.methods[index].config.connectBudgetMs ?: START_BUDGET_MS
    // startBudgetMs gets the hold time left and the method's own budget; a null result means no
    // budget is left, and the hold ends.
    val budget = BibiKillSwitch.startBudgetMs(guard.holdLeftMs(now(), current.killSwitchHoldCapMs), own)
      ?: return releaseHold()
    // The circle is reset, so a failing retry can again move through the other methods before fail
    // holds once more.
    watchdog?.resetGuardCircle()
    runMethod(index, "retry", budget)
  }

  /** Таймер потолка сработал: потолок исчерпан — интерфейс отпускается, иначе таймер взводится заново. */
  private fun capReached() {
    val guard = killSwitch ?: return
    // A timer or alarm that fires after the hold has ended does nothing.
    if (!BibiTunnelState.holdingInterface) return
    val left = guard.holdLeftMs(now(), plan?.killSwitchHoldCapMs ?: return)
    // fired re-arms the timer with the hold time left.
    if (BibiKillSwitch.capReached(left)) releaseHold() else capTimer.fired(left, hasNetwork)
  }

  /** Потолок удержания исчерпан: интерфейс отпускается, трафик идёт мимо VPN. */
  private fun releaseHold() {
    endHold()
    release()
    stopForeground(STOP_FOREGROUND_REMOVE)
    // This stays true until the next start resets it.
    BibiTunnelState.killSwitchReleased = true
    BibiTunnelState.addNote("kill switch: потолок удержания исчерпан, интерфейс отпущен")
  }

  /** Туннель снова UP: удержание kill switch окончено. */
  private fun recovered() {
    // Only a hold in progress is ended; an ordinary UP after a start changes nothing here.
    if (!BibiTunnelState.holdingInterface) return
    killSwitch?.onUp()
    endHold()
  }

  private fun endHold() {
    // Clears everything a hold set: the pending retry, the cap timer, the pending alert time and
    // an alert already posted.
    retry?.cancel(false)
    retry = null
    capTimer.cancel()
    alertAt = null
    NotificationManagerCompat.from(this).cancel(ALERT_ID)
    BibiTunnelState.holdingInterface = false
  }

  private fun release() {
    // The adapter stops before its interface is closed.
    adapter?.stop()
    adapter = null
    tun?.let(BibiVpnServiceCloseQuietly(this))
    tun = null
  }

  /** Остановка, отзыв и уничтожение: всё освобождается, статус DOWN. */
  private fun shutdown(then: () -> Unit) {
    // Старт идёт на рабочем потоке: остановка адаптера отсюда его прерывает.
    adapter?.stop()
    // This waits on the worker behind any start already queued; then runs last, after the status
    // is DOWN.
    worker.execute {
      endHold()
      release()
      tick?.cancel(false)
      tick = null
      // Unregistered here so that the next run's watchNetwork registers a fresh callback.
      networkWatch?.let(connectivity()::unregisterNetworkCallback)
      networkWatch = null
      plan = null
      watchdog = null
      // Removes the protector that watchVlessReturn sets for its probes.
      XrayNative.probeProtector = null
      BibiActiveMethod.clear(this)
      BibiTunnelState.setStatus(BibiTunnelStatus.DOWN)
      stopForeground(STOP_FOREGROUND_REMOVE)
      then()
    }
  }

  /** Шаг сервиса: оповещение kill switch, наблюдение за методом плана. */
  private fun tick() {
    try {
      // The alert fires once per scheduled time, because alert clears alertAt.
      alertAt?.let { if (now() >= it) alert() }
      watchMethod()
      if (returnsToVless()) watchVlessReturn()
    } catch (t: Throwable) {
      // Исключение остановило бы периодический запуск.
      BibiTunnelState.addNote("сбой наблюдения за методом: ${t.javaClass.simpleName}")
    }
  }

  /** Наблюдения за методом — в [BibiMethodWatchdog], по его решению — смена метода. */
  private fun watchMethod() {
    // Nothing is watched without a watchdog, as in a one-method plan, or without a running
    // adapter, as during a hold.
    val guard = watchdog ?: return
    val running = adapter ?: return
    val now = now()
    // When the watchdog judges the status history alone to be enough, the method is switched and
    // the rest of this tick is skipped.
    if (guard.onStatus(BibiTunnelState.status, now)) return failed("method_no_data", BibiErrorClass.TIMEOUT, "метод поднимается без данных")
    // When the adapter has no counters yet, this tick gives the watchdog no traffic sample; the
    // last argument tells whether tun-side counters exist.
    running.metrics()?.let {
      val received = BibiMethodWatchdog.receivedBytes(it)
      guard.onRxSample(received)
      guard.onTraffic(BibiMethodWatchdog.sentBytes(it), received, now, it.tunRxBytes != null)
    }
    // Refreshed on every tick, because the adapter's ability to renew may change while it runs.
    guard.canRenew = running.canRenewConnection()
    // The path check, the renewal and the outage proof each run only when the watchdog reports
    // them due; checkPath may give null when there is nothing to check.
    if (guard.pathCheckDue(now, hasNetwork)) guard.onPathCheck(running.checkPath(), now, running.lastCheckCarriedData())
    if (guard.renewDue(now, hasNetwork)) {
      if (running.renewConnection("данные не идут: новое соединение")) guard.onRenewed(now) else guard.onRenewFailed()
    }
    if (guard.outageProofDue(now, hasNetwork)) guard.onOutageProof(running.checkPath(), now)
    // Only the first true condition fails the method, and its code names the reason.
    when {
      guard.shouldSwitch(now, hasNetwork) -> failed("method_down", BibiErrorClass.TIMEOUT, "метод не поднялся")
      guard.silentTooLong(now, hasNetwork) -> failed("method_silent", BibiErrorClass.TIMEOUT, "метод молчит")
      guard.outageTooLong(now, hasNetwork) -> failed("method_outage", BibiErrorClass.TIMEOUT, "метод не несёт данных")
    }
  }

  /**
   * true only for a plan with several methods whose first method runs on Xray's protocol.
   */
  private fun returnsToVless() = watchdog != null && plan?.methods?.first()?.config?.protocol == XrayAdapter.PROTOCOL

  /** На VLESS — отметки его жизни; на запасном методе — пробы VLESS и возврат по решению [BibiVlessReturn]. */
  private fun watchVlessReturn() {
    val main = plan?.methods?.first() ?: return
    if (adapter == null) return
    val now = now()
    // On the main method the tunnel is not probed; only its stable UP time is noted.
    if (index == 0) {
      if (BibiTunnelState.status == BibiTunnelStatus.UP) {
        vlessReturn.onOnVless()
        vlessReturn.noteStable(now)
      }
      return
    }
    // A non-interactive screen is passed as asleep, which the return tracker takes into account
    // when deciding whether a probe is due.
    val interactive = (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
    if (!vlessReturn.due(now, asleep = !interactive)) return
    // Проба идёт мимо туннеля запасного метода.
    XrayNative.probeProtector = ::protect
    val host = resolve(main.config.host, BibiVpnServiceLookupEndpoint(this)).firstOrNull()?.hostAddress
    // A probe result of 0 or more counts as success; a host that does not resolve or a negative
    // result counts as failure.
    val ok = host != null &&
      XrayNative.probeReturn(main.config.credentialsJson, host, BibiVlessReturn.PROBE_TIMEOUT_MS) >= 0
    BibiTunnelState.addNote(if (ok) "возврат к VLESS: проба прошла" else "возврат к VLESS: проба не прошла")
    // Only a RETURN decision restarts method 0; onReturned is told before the restart.
    if (vlessReturn.onProbe(ok, now) == BibiVlessReturn.Decision.RETURN) {
      vlessReturn.onReturned(now)
      runMethod(0, "vless_return")
    }
  }

  // === сеть ===

  private fun connectivity() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  private fun watchNetwork() {
    if (networkWatch != null) return
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        // Ключ берётся сразу: SSID и оператор — это сведения о текущем подключении.
        val key = BibiNetworkModule.keyOf(this@BibiVpnService, network)
        worker.execute { onNetwork(network, key) }
      }

      override fun onLost(network: Network) {
        // Losing a network other than the current one is ignored.
        worker.execute { if (network == this@BibiVpnService.network) onNetwork(null, null) }
      }
    }
    connectivity().registerDefaultNetworkCallback(callback)
    networkWatch = callback
  }

  /** Новая сеть (null — сети нет); сеть с другим ключом — смена сети для адаптера. */
  private fun onNetwork(available: Network?, key: String?) {
    network = available
    hasNetwork = available != null
    // Time without a network is reported to the watchdog.
    if (available == null) watchdog?.onNoNetwork(now())
    // Время без сети в потолок удержания не входит.
    killSwitch?.let { guard ->
      guard.onNetwork(hasNetwork, now())
      // During a hold, each change of network state re-arms the cap with the time left; without a
      // plan, it is not re-armed.
      if (BibiTunnelState.holdingInterface) capTimer.arm(guard.holdLeftMs(now(), plan?.killSwitchHoldCapMs ?: return@let), hasNetwork)
    }
    // A lost network, or one without a key, stops here. The last key stays, so reconnecting to the
    // same network is not a change.
    if (key == null) return
    // The first key seen is not a change: for example, null followed by "A" only records "A",
    // while "A" followed by "B" is a change.
    val changed = networkKey != null && key != networkKey
    networkKey = key
    // The key is recorded even while no adapter runs, such as during a hold.
    val running = adapter ?: return
    if (!changed) return
    running.onUnderlyingNetworkChanged()
    // С планом новая сеть — повод вернуться к главному методу.
    watchdog?.onNetworkChanged(now())
    // restartAfterNetworkChange may give a method index to restart; null keeps the current method
    // running.
    plan?.restartAfterNetworkChange(index)?.let { runMethod(it, "network") }
  }

  /** Оповещение: VPN не подключён, трафик заблокирован kill switch. */
  private fun alert() {
    // Cleared first, so a failure below does not post the alert again on every tick.
    alertAt = null
    val manager = NotificationManagerCompat.from(this)
    manager.createNotificationChannel(
      NotificationChannelCompat.Builder(CHANNEL_ALERT, NotificationManagerCompat.IMPORTANCE_HIGH)
        .setName("VPN не подключён")
        .build()
    )
    try {
      manager.notify(
        ALERT_ID,
        NotificationCompat.Builder(this, CHANNEL_ALERT)
          .setSmallIcon(android.R.drawable.stat_sys_warning)
          .setContentTitle("VPN не подключён")
          .setContentText("Интернет заблокирован, пока VPN не восстановится")
          .build(),
      )
    } catch (e: SecurityException) {
      // уведомления запрещены
    }
  }

  /**
   * A low-importance channel for the ongoing notification, which stays until shutdown or a failure
   * removes the foreground state.
   */
  private fun goForeground() {
    val manager = NotificationManagerCompat.from(this)
    manager.createNotificationChannel(
      NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("VPN").build()
    )
    startForeground(
      NOTIFICATION_ID,
      NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_lock_lock)
        .setContentTitle("VPN включён")
        .setOngoing(true)
        .build(),
    )
  }

  companion object {
    private const val ACTION_START = "com.fendenix.bibi.START"
    private const val ACTION_STOP = "com.fendenix.bibi.STOP"
    private const val EXTRA_CONFIG = "config"
    private const val CANCELLED = "cancelled"
    private const val SESSION = "Bibi"
    private const val CHANNEL = "bibi.vpn"
    private const val NOTIFICATION_ID = 1
    private const val TICK_MS = 1_000L
    internal const val ACTION_CAP_ALARM = "com.fendenix.bibi.CAP_ALARM"
    /**
     * Internal, so that callers of cancelWakeAlarm can name the same alarm PendingIntent.
     */
    internal const val CAP_REQUEST_CODE = 42
    private const val CHANNEL_ALERT = "bibi.vpn.alert"
    private const val ALERT_ID = 2

    /** Пауза перед повтором старта под kill switch. */
    private const val RETRY_MS = 2_000L

    /** Дедлайн повтора под kill switch, если конфиг его не задаёт. */
    private const val START_BUDGET_MS = 15_000L

    /** Сколько держать устройство бодрствующим ради будильника потолка. */
    private const val CAP_AWAKE_MS = 10_000L

    /**
     * The action marks the intent as a start, but onStartCommand treats any intent with a config
     * that is not a stop or an alarm as a start.
     */
    fun startIntent(context: Context, configJson: String): Intent =
      Intent(context, BibiVpnService::class.java).setAction(ACTION_START).putExtra(EXTRA_CONFIG, configJson)

    fun stopIntent(context: Context): Intent =
      Intent(context, BibiVpnService::class.java).setAction(ACTION_STOP)
  }
}
