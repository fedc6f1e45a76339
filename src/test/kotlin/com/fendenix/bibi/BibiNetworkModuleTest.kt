/*
 * Checks the key that the network module's currentKey resolves for the active network. Each test
 * first shapes Robolectric's connectivity, Wi-Fi and telephony shadows, then asks for the key.
 * onNetwork writes transport, link properties and SSID onto the network that connectivity reports
 * as active, so it has to run before currentKey is called. The cellular case adds the operator
 * code after onNetwork. The expected strings show the key format: a transport prefix, then the
 * SSID, the gateway with address and prefix length, or the operator.
 */
package com.fendenix.bibi

import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import stubs.JsPromise

@RunWith(RobolectricTestRunner::class)
class BibiNetworkModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!

  /**
   * Each call gets a new module through Js and blocks on its promise. The result is the resolved
   * value, which may be null.
   */
  private fun currentKey() = JsPromise().also { Js.module<BibiNetworkModule>().currentKey(it.promise) }.await().value

  /** The active network gets [transport], SSID [ssid] and, for Wi-Fi, an address behind a gateway. */
  private fun onNetwork(transport: Int, ssid: String) {
    val network = connectivity.activeNetwork!!
    shadowOf(connectivity).setNetworkCapabilities(
      network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
    shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply {
      interfaceName = "wlan0"
      addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.23"), 24))
      addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.1.1"), "wlan0"))
    })
    shadowOf(app.getSystemService(WifiManager::class.java)!!)
      .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
  }

  @Test
  fun wifiIsKnownBySsidOrElseByGatewayAndAddress() {
    onNetwork(NetworkCapabilities.TRANSPORT_WIFI, "home")
    assertEquals("wifi:ssid:home", currentKey())
    // An SSID of "<unknown ssid>" is not taken as a name. The key falls back to gateway, address
    // and prefix length from the link properties.
    onNetwork(NetworkCapabilities.TRANSPORT_WIFI, "<unknown ssid>")
    assertEquals("wifi:gw:192.168.1.1/192.168.1.23/24", currentKey())
  }

  @Test
  fun cellularIsKnownByOperator() {
    onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, "home")
    shadowOf(app.getSystemService(TelephonyManager::class.java)!!).setNetworkOperator("25001")
    assertEquals("cell:25001", currentKey())
  }

  @Test
  fun noNetworkHasNoKey() {
    // With no active network the promise still resolves, with null rather than a rejection.
    shadowOf(connectivity).setActiveNetworkInfo(null)
    assertEquals(null, currentKey())
  }
}
