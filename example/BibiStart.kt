// The start: the app in its host, Robolectric, with the app's manifest, MainApplication and the
// stand-ins of stubs/. It does only React Native's and Android's part: it creates the modules of
// BibiVpnPackage, calls BibiTunnel as JS does (prepare, start with the config file given as
// -Dconfig, status, metrics, diagnose, stop) and prints each answer; Android's part is handing the
// started service its intents, running the main looper and the user granting the VPN dialog.
package example

import android.app.Activity
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.fendenix.bibi.BibiTunnelModule
import com.fendenix.bibi.BibiVpnPackage
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.AndroidHost
import stubs.DnsResponder
import stubs.FakeAndroidKeyStore
import stubs.JsPromise

@RunWith(RobolectricTestRunner::class)
class BibiStart {
  @Test
  fun start() {
    // The path comes from the config system property, with a fallback file; the same text is
    // parsed here for the resolver and passed whole to start.
    val configJson = File(System.getProperty("config") ?: "example/amneziawg.json").readText()
    FakeAndroidKeyStore.install()
    // The first entry of tunnel.dns is the address the responder serves on; a config without
    // tunnel.dns throws JSONException here.
    val resolver = JSONObject(configJson).getJSONObject("tunnel").getJSONArray("dns").getString(0)
    // use closes the responder when the block ends, even if a call inside it throws.
    DnsResponder(resolver, mapOf("connectivitycheck.gstatic.com" to "127.0.0.1")).use {
      val context = BridgeReactContext(RuntimeEnvironment.getApplication())
      // single throws unless the package creates exactly one BibiTunnelModule.
      val tunnel = BibiVpnPackage().createNativeModules(context).filterIsInstance<BibiTunnelModule>().single()
      val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
      // The resumed activity becomes the context's current activity, from which the VPN consent
      // dialog is started for a result.
      context.onHostResume(activity)

      // Calls a module method with a new promise, answers a consent dialog the call opened, waits
      // up to 60 s and prints a rejection code or the resolved value.
      fun js(name: String, call: (Promise) -> Unit): JsPromise {
        val answer = JsPromise().also { call(it.promise) }
        // The started-for-result activity is taken from the shadow's queue, so each dialog is
        // answered only once.
        shadowOf(activity).nextStartedActivityForResult?.let { dialog ->
          // The user allows the VPN in the system dialog.
          ShadowVpnService.setPrepareResult(null)
          // The result goes back with the dialog's own request code, as the system would deliver
          // it.
          tunnel.onActivityResult(activity, dialog.requestCode, Activity.RESULT_OK, null)
        }
        answer.await(60_000)
        // A non-null code means the promise was rejected.
        println("BibiTunnel.$name → " + (answer.code?.let { "rejected: $it" } ?: "${answer.value}"))
        return answer
      }

      // prepare runs before start, so the consent is already granted when start needs it.
      js("prepare", tunnel::prepare)
      js("start") { tunnel.start(configJson, it) }
      js("status", tunnel::status)
      // JS polls metrics: the engine's first counters come with the adapter's first check.
      AndroidHost.runUntil(5_000) { false }
      js("metrics", tunnel::metrics)
      js("diagnose", tunnel::diagnose)
      // stop runs last and inside use, so the service shuts down before the responder is closed.
      js("stop", tunnel::stop)
    }
  }
}
