// Stand-in for Android starting the app's services: Robolectric only records the intents given to
// startService and startForegroundService. This hands each recorded intent to the VPN service as
// Android does (creating the service first, destroying it once it has stopped itself) and runs
// the main looper in between.
package stubs

import android.os.Looper
import com.fendenix.bibi.BibiVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object AndroidHost {
  private var vpn: ServiceController<BibiVpnService>? = null
  private var startId = 0

  /** The VPN service while it runs. */
  val vpnService: BibiVpnService? get() = vpn?.get()

  /** Runs Android's side until [done] holds; false once [timeoutMs] have passed. */
  fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
      step()
      if (done()) return true
      if (System.currentTimeMillis() > deadline) return false
      Thread.sleep(10)
    }
  }

  /** One pass: the main looper's due work, then every service start recorded since the last pass. */
  fun step() {
    shadowOf(Looper.getMainLooper()).idle()
    val app = RuntimeEnvironment.getApplication()
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      if (intent.component?.className != BibiVpnService::class.java.name) continue
      val controller = vpn ?: Robolectric.buildService(BibiVpnService::class.java, intent).create().also { vpn = it }
      controller.withIntent(intent).startCommand(0, ++startId)
    }
    vpn?.let { if (shadowOf(it.get()).isStoppedBySelf) destroy() }
  }

  /** Destroys the VPN service, as Android does once it has stopped. */
  fun destroy() {
    vpn?.destroy()
    vpn = null
  }
}
