/*
 * Builds a string that identifies the network the device is on, for JS and for BibiVpnService,
 * which both call keyOf. currentKey asks ConnectivityManager for the active network and resolves
 * its key, or null. keyOf reads the network's capabilities to pick a transport. It adds the Wi-Fi
 * SSID or the cellular operator only for that transport, then the IPv4 default gateway and the
 * first IPv4 interface prefix from the link properties. All five values go to BibiNetworkKey.of.
 */
package com.fendenix.bibi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.net.Inet4Address

/**
 * Опознание текущей сети для JS: ключ [BibiNetworkKey]; VPN-сервис считает его так же.
 */
@ReactModule(name = BibiNetworkModule.NAME)
class BibiNetworkModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  /** Ключ текущей сети; нет сети или её не опознать — null. */
  @ReactMethod
  fun currentKey(promise: Promise) {
    val cm = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Resolves null both when there is no active network and when keyOf cannot build a key for it.
    promise.resolve(cm.activeNetwork?.let { keyOf(reactContext, it) })
  }

  companion object {
    const val NAME = "BibiNetwork"

    /** Ключ сети [network]: транспорт, SSID, оператор, шлюз и адрес интерфейса. */
    fun keyOf(context: Context, network: Network): String? {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // When the system reports no capabilities for the network, the whole key is null rather than
      // a key built without a transport.
      val caps = cm.getNetworkCapabilities(network) ?: return null
      // Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular counts as Wi-Fi.
      val transport = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> BibiNetworkKey.WIFI
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> BibiNetworkKey.CELLULAR
        else -> BibiNetworkKey.OTHER
      }
      // The SSID comes from the current connection info, so it describes the connection at the
      // moment of the call; for any transport other than Wi-Fi it stays null.
      val ssid = if (transport != BibiNetworkKey.WIFI) null else
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo?.ssid
      val operator = if (transport != BibiNetworkKey.CELLULAR) null else
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperator
      val link = cm.getLinkProperties(network)
      val gateway = link?.routes?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
      // The first link address that ipv4Cidr turns into a value is used, so IPv6 addresses listed
      // before it do not stop the search.
      val prefix = link?.linkAddresses?.firstNotNullOfOrNull {
        BibiNetworkInterfaces.ipv4Cidr(it.address.hostAddress, it.prefixLength)
      }
      return BibiNetworkKey.of(transport, ssid, operator, gateway, prefix)
    }
  }
}
