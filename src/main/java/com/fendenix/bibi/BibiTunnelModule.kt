package com.fendenix.bibi

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * JS-мост туннеля: разрешение VPN, запуск и остановка сервиса, статус и диагностика.
 */
@ReactModule(name = BibiTunnelModule.NAME)
class BibiTunnelModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {
  private val mainHandler = Handler(Looper.getMainLooper())

  /** Слушатель состояния, ожидающий исхода текущего start(). */
  private var startWatcher: BibiTunnelState.Listener? = null

  /** Отмена ожидающего start(): отклоняет его промис с кодом cancelled. */
  private var cancelPendingStart: (() -> Unit)? = null

  /** Промис ожидающего диалога VPN-разрешения (резолвится в onActivityResult). */
  private val pendingPrepare = AtomicReference<Promise?>(null)

  init {
    // Needed so the result of the VPN permission dialog reaches onActivityResult.
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String = NAME

  override fun invalidate() {
    // The pending start's timeout goes with the module.
    mainHandler.removeCallbacksAndMessages(null)
    detachStartWatcher()
    reactContext.removeActivityEventListener(this)
    super.invalidate()
  }

  /**
   * Диалог разрешения VPN вернул результат — оба завершения (разрешено/отказано) дают промис.
   */
  override fun onActivityResult(
    activity: android.app.Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ) {
    if (requestCode != REQUEST_CODE_PREPARE) return
    // getAndSet(null) hands the result to the waiting promise exactly once; a cancelled dialog
    // resolves false, and results for other request codes are left to other listeners.
    pendingPrepare.getAndSet(null)?.resolve(resultCode == android.app.Activity.RESULT_OK)
  }

  override fun onNewIntent(intent: Intent) {}

  /** Снимает слушатель [watcher]; поле очищается, только если в нём он же, а не слушатель новой попытки. */
  private fun detachStartWatcher(watcher: BibiTunnelState.Listener? = startWatcher) {
    watcher?.let(BibiTunnelState::removeListener)
    if (startWatcher === watcher) startWatcher = null
  }

  /** Отчёт stop() для JS: сколько ждали, истёк ли таймаут и итоговый статус. */
  private fun stopReport(t0: Long, timedOut: Boolean): WritableMap =
    Arguments.createMap().apply {
      putDouble("waitedMs", (System.currentTimeMillis() - t0).toDouble())
      putBoolean("timedOut", timedOut)
      putString("status", BibiTunnelState.status.wire)
    }

  /** Текущий статус туннеля в wire-форме. */
  @ReactMethod
  fun status(promise: Promise) {
    promise.resolve(BibiTunnelState.status.wire)
  }

  /**
   * Диагноз: время рукопожатия, класс и код ошибки, заметки ядра. Нет данных → null в полях.
   */
  @ReactMethod
  fun diagnose(promise: Promise) {
    val snap = Arguments.createMap().apply {
      val hs = BibiTunnelState.handshakeMs
      if (hs == null) putNull("handshakeMs") else putDouble("handshakeMs", hs.toDouble())
      putString("errorClass", BibiTunnelState.errorClass.wire)
      val code = BibiTunnelState.errorCode
      if (code == null) putNull("errorCode") else putString("errorCode", code)
      val notes = Arguments.createArray()
      for (n in BibiTunnelState.diagnosticNotes) notes.pushString(n)
      putArray("notes", notes)
    }
    promise.resolve(snap)
  }

  /** Последние экспортируемые заметки ядра. */
  @ReactMethod
  fun nativeNotes(promise: Promise) {
    val arr = Arguments.createArray()
    try {
      // A failure mid-read keeps the notes already pushed, so the array may be partial rather than
      // empty.
      for (note in BibiTunnelState.exportedNotes) arr.pushString(note)
    } catch (t: Throwable) {
      // ошибка чтения — пустой массив
    }
    promise.resolve(arr)
  }

  /** Диагностическая строка: статус туннеля, чьи VPN-сети активны, выдано ли разрешение. */
  @ReactMethod
  fun rawStatus(promise: Promise) {
    try {
      val cm = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val uid = android.os.Process.myUid()
      var ours = false
      var foreign = false
      var unknown = false
      for (net in cm.allNetworks) {
        val caps = cm.getNetworkCapabilities(net) ?: continue
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
        // Before API 29 ownerUid is unavailable, so any VPN is counted as unknown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) unknown = true
        else if (caps.ownerUid == uid) ours = true else foreign = true
      }
      val parts = buildList {
        if (ours) add("ours")
        if (foreign) add("foreign")
        if (unknown) add("unknown")
      }
      // For example, our own VPN plus another app's gives "ours+foreign"; no VPN gives "none".
      val vpn = parts.joinToString("+").ifEmpty { "none" }
      val prepared = if (VpnService.prepare(reactContext) == null) "yes" else "no"
      promise.resolve("tunnel=${BibiTunnelState.status.wire} vpn=$vpn prepared=$prepared")
    } catch (t: Throwable) {
      promise.resolve("tunnel=${BibiTunnelState.status.wire} vpn=error")
    }
  }

  /**
   * Активен ли сейчас чужой VPN (владелец сети — не наш uid) и как называется его приложение.
   * До API 29 ownerUid недоступен — тогда чужой VPN не определяется.
   */
  @ReactMethod
  fun foreignVpn(promise: Promise) {
    val result = Arguments.createMap()
    runCatching {
      val status = BibiTunnelState.status
      val running = status == BibiTunnelStatus.UP ||
        status == BibiTunnelStatus.ESTABLISHING ||
        status == BibiTunnelStatus.HANDSHAKE_OK
      val cm = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val ours = android.os.Process.myUid()
      var hasVpn = false
      var name: String? = null
      // On API levels below 29, or while our tunnel runs, active is always false.
      if (!running && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        for (net in cm.allNetworks) {
          val caps = cm.getNetworkCapabilities(net) ?: continue
          if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
          val ownerUid = caps.ownerUid
          if (ownerUid != ours) {
            hasVpn = true
            // A non-positive uid has no package to look up; the VPN is still reported as active,
            // just without a name.
            if (ownerUid > 0) {
              val pm = reactContext.packageManager
              val pkg = pm.getPackagesForUid(ownerUid)?.firstOrNull()
              if (pkg != null) {
                name = runCatching {
                  pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                }.getOrNull()
              }
            }
            // Only the first foreign VPN found is reported.
            break
          }
        }
      }
      // Пока наш туннель поднят или поднимается, чужой VPN не ищем.
      result.putBoolean("active", hasVpn)
      if (name != null) {
        result.putString("name", name)
      } else {
        result.putNull("name")
      }
    }.onFailure {
      result.putBoolean("active", false)
      result.putNull("name")
    }
    promise.resolve(result)
  }

  /** Был ли VPN отозван системой. */
  @ReactMethod
  fun vpnRevoked(promise: Promise) {
    promise.resolve(BibiVpnRevoked.isSet(reactApplicationContext))
  }

  /** Включён ли lockdown. */
  @ReactMethod
  fun lockdown(promise: Promise) {
    promise.resolve(BibiTunnelState.lockdown)
  }

  /** Снят ли kill switch. */
  @ReactMethod
  fun killSwitchReleased(promise: Promise) {
    promise.resolve(BibiTunnelState.killSwitchReleased)
  }

  /** Суммарные байты туннеля; нет метрик — null. */
  @ReactMethod
  fun metrics(promise: Promise) {
    val m = BibiTunnelState.metrics
    if (m == null) {
      promise.resolve(null)
      return
    }
    promise.resolve(Arguments.createMap().apply {
      putDouble("bytesUp", m.bytesUp.toDouble())
      putDouble("bytesDown", m.bytesDown.toDouble())
      putDouble("sinceEpochMs", m.sinceEpochMs.toDouble())
    })
  }

  /** Выдано ли уже разрешение VPN; при ошибке проверки считаем, что выдано. */
  @ReactMethod
  fun isPrepared(promise: Promise) {
    // If the check throws, report prepared so the UI is not stuck on a permission prompt.
    promise.resolve(runCatching { VpnService.prepare(reactContext) == null }.getOrDefault(true))
  }

  /** Запрос разрешения (VpnService.prepare): при необходимости показывает системный диалог. */
  @ReactMethod
  fun prepare(promise: Promise) {
    val intent = try {
      VpnService.prepare(reactContext)
    } catch (t: Throwable) {
      promise.reject("vpn_prepare_failed", "не удалось проверить разрешение VPN", t)
      return
    }
    if (intent == null) {
      promise.resolve(true)
      return
    }
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      // Without a foreground activity no dialog can be shown, so this answers false instead of
      // rejecting.
      promise.resolve(false)
      return
    }
    // Only one permission dialog may be pending; a second caller is rejected with vpn_prepare_busy
    // instead of replacing the first promise.
    if (!pendingPrepare.compareAndSet(null, promise)) {
      promise.reject("vpn_prepare_busy", "диалог разрешения уже показан")
      return
    }
    try {
      activity.startActivityForResult(intent, REQUEST_CODE_PREPARE)
    } catch (t: Throwable) {
      // Free the slot so a later prepare() can show the dialog again.
      pendingPrepare.set(null)
      promise.reject("vpn_prepare_failed", "не удалось показать диалог разрешения", t)
    }
  }

  /** Причины прошлых завершений процесса; заодно устанавливает вывод для крашей. */
  @ReactMethod
  fun previousExits(promise: Promise) {
    // A collect() failure yields an empty list; installCrashOutput is not guarded and can still
    // reject.
    val notes = runCatching { BibiExitReasons.collect(reactContext) }.getOrDefault(emptyList())
    BibiExitReasons.installCrashOutput(reactContext)
    promise.resolve(Arguments.createArray().also { arr -> notes.forEach(arr::pushString) })
  }

  @ReactMethod
  fun start(configJson: String, promise: Promise) {
    try {
      // Parsing here only validates the config; the raw JSON string is what the service receives.
      BibiTunnelConfig.parse(configJson)
    } catch (error: BibiTunnelException) {
      promise.reject(error.code, error.message)
      return
    }
    // start() does not request permission itself; JS must call prepare() first.
    if (VpnService.prepare(reactContext) != null) {
      promise.reject("vpn_permission_required", "нет разрешения на VPN")
      return
    }
    // Повторный start отменяет прежнее ожидание (typed cancelled), не плодит второе.
    cancelPendingStart?.invoke()
    detachStartWatcher()
    // Reset before the watcher is attached and the service is started, so the watcher only reacts
    // to this attempt.
    BibiTunnelState.resetForConnect()
    val settled = AtomicBoolean(false)
    lateinit var watcher: BibiTunnelState.Listener
    val timeout = Runnable {
      // The timeout, the UP/FAILED watcher, a failed service start and cancellation all race on
      // settled; whichever flips it first owns the promise.
      if (!settled.compareAndSet(false, true)) return@Runnable
      detachStartWatcher(watcher)
      // Если сервис не удерживает интерфейс — останавливаем его.
      if (!BibiTunnelState.holdingInterface) {
        // Stop the service only when it is not holding the interface, so a timed-out attempt
        // leaves no half-started service behind.
        reactContext.startService(BibiVpnService.stopIntent(reactContext))
      }
      promise.reject("connect_timeout", "таймаут подключения")
    }
    // Любой исход ожидания (тайм-аут, UP/FAILED из watcher, ошибка старта, отмена) срабатывает
    // только через гейт `settled` (compareAndSet false→true): промис завершается ровно один раз.
    cancelPendingStart = {
      if (settled.compareAndSet(false, true)) {
        // This lambda stays assigned after the attempt settles; a later call is then a no-op
        // because settled is already true.
        mainHandler.removeCallbacks(timeout)
        detachStartWatcher(watcher)
        promise.reject("cancelled", "подключение отменено")
      }
    }
    watcher = BibiTunnelState.Listener { s ->
      when (s) {
        BibiTunnelStatus.UP -> if (settled.compareAndSet(false, true)) {
          mainHandler.removeCallbacks(timeout)
          detachStartWatcher(watcher)
          promise.resolve(null)
        }
        BibiTunnelStatus.FAILED -> if (settled.compareAndSet(false, true)) {
          mainHandler.removeCallbacks(timeout)
          detachStartWatcher(watcher)
          // Fall back to tunnel_failed when no error code was recorded, and use the first
          // diagnostic note as the message.
          val code = BibiTunnelState.errorCode ?: "tunnel_failed"
          promise.reject(code, BibiTunnelState.diagnosticNotes.firstOrNull() ?: "туннель не поднялся")
        }
        else -> Unit
      }
    }
    startWatcher = watcher
    BibiTunnelState.addListener(watcher)
    // The timeout is posted before the service is started, so a service that never reports still
    // ends the wait after CONNECT_TIMEOUT_MS.
    mainHandler.postDelayed(timeout, CONNECT_TIMEOUT_MS)
    try {
      reactContext.startForegroundService(BibiVpnService.startIntent(reactContext, configJson))
    } catch (t: Throwable) {
      // If the foreground-service start throws, the watcher and timeout are removed here rather
      // than waiting 50 s for the timeout.
      if (settled.compareAndSet(false, true)) {
        mainHandler.removeCallbacks(timeout)
        detachStartWatcher(watcher)
        promise.reject("service_start_failed", "не удалось запустить VPN-сервис", t)
      }
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    // Stop во время connect обрывает и нативное ожидание start (typed cancelled).
    cancelPendingStart?.invoke()
    cancelPendingStart = null
    detachStartWatcher()
    val t0 = System.currentTimeMillis()
    val tunnelState = BibiTunnelState.status
    // Only some states need the service stopped; the rest are answered at once with waitedMs near
    // 0.
    val needService = BibiStopPolicy.needsServiceStop(tunnelState)
    if (!needService) {
      // Сервис останавливать не нужно — отвечаем сразу.
      promise.resolve(stopReport(t0, timedOut = false))
      return
    }

    // Промис резолвится, когда состояние стало остановленным, либо по истечении STOP_WAIT_MS
    // с отметкой timedOut.
    val isStopped = { s: BibiTunnelStatus -> BibiStopPolicy.stopped(tunnelState, s) }
    val stopWatchdog = Handler(Looper.getMainLooper())
    val finished = AtomicBoolean(false)
    // lateinit because finishStop refers to the listener before it is assigned.
    lateinit var listener: BibiTunnelState.Listener
    fun finishStop(timedOut: Boolean) {
      if (!finished.compareAndSet(false, true)) return
      BibiTunnelState.removeListener(listener)
      promise.resolve(stopReport(t0, timedOut))
    }
    // The listener may run off the main thread; finishing is posted to the main looper, and
    // finished ensures one resolve across the listener, the snapshot check and the watchdog.
    listener = BibiTunnelState.Listener { s ->
      if (isStopped(s)) stopWatchdog.post { finishStop(timedOut = false) }
    }
    BibiTunnelState.addListener(listener)
    // Снимок после установки листенера: остановка могла завершиться до addListener.
    if (isStopped(BibiTunnelState.status)) {
      finishStop(timedOut = false)
      return
    }
    // The watchdog is never removed; if the stop already finished, it returns through the finished
    // gate.
    stopWatchdog.postDelayed({ finishStop(timedOut = true) }, STOP_WAIT_MS)
    try {
      reactContext.startService(BibiVpnService.stopIntent(reactContext))
    } catch (t: Throwable) {
      // When the stop intent cannot be sent, the status is forced to DOWN; if that does not count
      // as stopped, the watchdog answers with timedOut after STOP_WAIT_MS.
      BibiTunnelState.setStatus(BibiTunnelStatus.DOWN)
    }
  }

  companion object {
    const val NAME = "BibiTunnel"
    /** Сколько ждать UP/FAILED после start(). */
    private const val CONNECT_TIMEOUT_MS = 50_000L

    /** Сколько ждать остановки, прежде чем ответить с timedOut. */
    private const val STOP_WAIT_MS = 5_000L

    private const val REQUEST_CODE_PREPARE = 20913
  }
}
