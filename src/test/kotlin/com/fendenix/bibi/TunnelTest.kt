package com.fendenix.bibi

import stubs.JsPromise
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.facebook.react.bridge.Promise
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo
import stubs.AndroidHost
import stubs.DnsResponder
import stubs.FakeAndroidKeyStore
import stubs.ShadowAwgNative
import stubs.ShadowVpnBuilder
import stubs.ShadowXrayNative

/** A prepared app with its key store and the resolver behind the tunnel; BibiTunnel as JS calls it. */
@RunWith(RobolectricTestRunner::class)
abstract class TunnelTest {
  protected val app get() = RuntimeEnvironment.getApplication()
  protected val tunnel = Js.module<BibiTunnelModule>()
  private lateinit var resolver: DnsResponder

  @Before
  fun prepareHost() {
    ShadowVpnService.setPrepareResult(null)
    ShadowAwgNative.reset()
    ShadowXrayNative.reset()
    ShadowVpnBuilder.reset()
    FakeAndroidKeyStore.install()
    resolver = DnsResponder("127.53.0.1", mapOf("connectivitycheck.gstatic.com" to "127.0.0.1"))
  }

  @After
  fun stopHost() {
    AndroidHost.destroy()
    AndroidHost.runUntil(5_000) { BibiTunnelState.status == BibiTunnelStatus.DOWN }
    resolver.close()
  }

  /** An example config with a 3 s connect budget, then [edit]. */
  protected fun config(name: String, edit: JSONObject.() -> Unit = {}): String =
    JSONObject(File("example/$name.json").readText()).put("connectBudgetMs", 3_000).apply(edit).toString()

  protected fun call(method: (Promise) -> Unit): JsPromise = JsPromise().also { method(it.promise) }.await()

  protected fun start(configJson: String): JsPromise = call { tunnel.start(configJson, it) }

  /** Android's default network becomes Wi-Fi network [id] with [ssid]. */
  protected fun joinWifi(id: Int, ssid: String) {
    val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java)!!)
    val network = ShadowNetwork.newInstance(id)
    connectivity.setNetworkCapabilities(
      network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    shadowOf(app.getSystemService(WifiManager::class.java)!!)
      .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
    connectivity.networkCallbacks.forEach { it.onAvailable(network) }
  }

  protected fun until(done: () -> Boolean) = org.junit.Assert.assertTrue(AndroidHost.runUntil(20_000, done))
}
