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
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executors

/**
 * VPN-сервис: поднимает интерфейс, запускает адаптер протокола из конфига и публикует
 * состояние в [BibiTunnelState]. Вся работа идёт по очереди на одном рабочем потоке.
 */
class BibiVpnService : VpnService(), BibiTunnelHost {

  private val worker = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "bibi-vpn").apply { isDaemon = true }
  }

  /** Интерфейс VPN; null — не поднят. */
  @Volatile private var tun: ParcelFileDescriptor? = null

  /** Адаптер запущенного метода; остановка читает его с главного потока, чтобы прервать старт. */
  @Volatile private var adapter: BibiTunnelAdapter? = null

  private var plan: BibiMethodPlan? = null
  private var index = 0
  private var network: Network? = null
  private var networkKey: String? = null
  private var networkWatch: ConnectivityManager.NetworkCallback? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      shutdown { stopSelf(startId) }
      return START_NOT_STICKY
    }
    val configJson = intent?.getStringExtra(EXTRA_CONFIG) ?: return START_NOT_STICKY
    goForeground()
    worker.execute { start(configJson) }
    return START_NOT_STICKY
  }

  override fun onRevoke() {
    BibiVpnRevoked.mark(this)
    shutdown { stopSelf() }
  }

  override fun onDestroy() {
    shutdown {}
    worker.shutdown()
    super.onDestroy()
  }

  // === хост туннеля ===

  override fun tunFd(): Int = tun?.fd ?: -1

  override fun dupTunFd(): Int = try {
    tun?.dup()?.detachFd() ?: -1
  } catch (e: IOException) {
    -1
  }

  override fun protectSocket(socketFd: Int): Boolean = protect(socketFd)

  override fun onStatus(status: BibiTunnelStatus) {
    BibiTunnelState.setStatus(status)
  }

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

  internal fun lookup(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

  /** Снимает будильник сервиса [action] с кодом [requestCode]. */
  internal fun cancelWakeAlarm(action: String, requestCode: Int) {
    (getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(wakeIntent(action, requestCode))
  }

  private fun wakeIntent(action: String, requestCode: Int): PendingIntent = PendingIntent.getService(
    this, requestCode, Intent(this, BibiVpnService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE,
  )

  // === рабочий поток ===

  private fun start(configJson: String) {
    val next = try {
      BibiMethodPlan.parse(configJson)
    } catch (e: BibiTunnelException) {
      failed(e.code, e.errorClass, e.message ?: e.code)
      return
    }
    BibiVpnRevoked.clear(this)
    plan = next
    watchNetwork()
    runMethod(next.activeIndex, "start")
  }

  /** Запускает метод [i] плана: адрес узла, интерфейс, адаптер. */
  private fun runMethod(i: Int, reason: String) {
    val method = plan?.methods?.get(i) ?: return
    adapter?.stop()
    adapter = null
    index = i
    BibiActiveMethod.write(this, method.id, i, reason)
    try {
      val endpoint = resolve(method.config.host, BibiVpnServiceLookupEndpoint(this)).firstOrNull()
        ?: throw BibiTunnelException("dns_failed", BibiErrorClass.DNS, "адрес узла не разрешился")
      val config = method.config.copy(host = endpoint.hostAddress ?: method.config.host)
      val bypass = BibiBypassAddresses.select(config.bypassHosts.map { host ->
        host to resolve(host, BibiVpnServiceLookupBypass(this)).mapNotNull { it.hostAddress }
      })
      establish(config, bypass)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) BibiTunnelState.lockdown = isLockdownEnabled
      val next = if (config.protocol == XrayAdapter.PROTOCOL) XrayAdapter() else AmneziaWgAdapter(this)
      adapter = next
      next.start(config, this)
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
        builder.establish()
      } catch (e: RuntimeException) {
        throw BibiTunnelException("tun_failed", BibiErrorClass.UNKNOWN, "интерфейс не создан: ${e.javaClass.simpleName}")
      } ?: throw BibiTunnelException(BibiIpv6Fallback.CODE_NO_PERMISSION, BibiErrorClass.UNKNOWN, "нет разрешения на VPN")
    }
    tun?.let(BibiVpnServiceCloseQuietly(this))
    tun = next
  }

  /** Отказ метода: адаптер и интерфейс освобождаются, статус FAILED с кодом. */
  private fun failed(code: String, errorClass: BibiErrorClass, message: String) {
    release()
    stopForeground(STOP_FOREGROUND_REMOVE)
    BibiTunnelState.setFailure(code, errorClass, message)
  }

  private fun release() {
    adapter?.stop()
    adapter = null
    tun?.let(BibiVpnServiceCloseQuietly(this))
    tun = null
  }

  /** Остановка, отзыв и уничтожение: всё освобождается, статус DOWN. */
  private fun shutdown(then: () -> Unit) {
    // Старт идёт на рабочем потоке: остановка адаптера отсюда его прерывает.
    adapter?.stop()
    worker.execute {
      release()
      networkWatch?.let(connectivity()::unregisterNetworkCallback)
      networkWatch = null
      plan = null
      BibiActiveMethod.clear(this)
      BibiTunnelState.setStatus(BibiTunnelStatus.DOWN)
      stopForeground(STOP_FOREGROUND_REMOVE)
      then()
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
        worker.execute { if (network == this@BibiVpnService.network) onNetwork(null, null) }
      }
    }
    connectivity().registerDefaultNetworkCallback(callback)
    networkWatch = callback
  }

  /** Новая сеть (null — сети нет); сеть с другим ключом — смена сети для адаптера. */
  private fun onNetwork(available: Network?, key: String?) {
    network = available
    if (key == null) return
    val changed = networkKey != null && key != networkKey
    networkKey = key
    if (changed) adapter?.onUnderlyingNetworkChanged()
  }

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

    fun startIntent(context: Context, configJson: String): Intent =
      Intent(context, BibiVpnService::class.java).setAction(ACTION_START).putExtra(EXTRA_CONFIG, configJson)

    fun stopIntent(context: Context): Intent =
      Intent(context, BibiVpnService::class.java).setAction(ACTION_STOP)
  }
}
