/*
 * Exercises the tunnel module through the TunnelTest helpers. start sends a config and returns the
 * rejection, call resolves one module method, and until polls a condition. Native engines and the
 * VPN builder are read through the shadows in stubs. A test can therefore switch handshakes off,
 * read the addresses and routes the interface was built with, and count running tunnels.
 * BibiTunnelState holds status and diagnostic notes across links, and several checks read it
 * directly. Other tests cover the consent dialog, foreign VPN detection, device keys and reports
 * of earlier process exits.
 */
package com.fendenix.bibi

import stubs.JsPromise
import android.app.Activity
import android.app.ApplicationExitInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableArray
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import stubs.AndroidHost
import stubs.ShadowAwgNative
import stubs.ShadowVpnBuilder
import stubs.ShadowVpnSystem

class BibiTunnelModuleTest : TunnelTest() {
  /**
   * Reads a ReadableArray result as strings; a non-string element fails the cast.
   */
  private fun strings(array: Any?) = (array as ReadableArray).toArrayList().map { it as String }

  @Test
  fun prepareAsksThroughTheDialogAndTakesItsAnswer() {
    // A non-null prepare intent means VPN consent is not yet given, so isPrepared reports false
    // and prepare has to open the dialog.
    ShadowVpnService.setPrepareResult(android.content.Intent("android.net.vpn.PREPARE"))
    val context = BridgeReactContext(app)
    val module = BibiTunnelModule(context)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The module needs a resumed activity to start the consent dialog from.
    context.onHostResume(activity)
    assertEquals(false, call(module::isPrepared).value)

    // Both answers run on the same module, each after a new dialog: OK resolves true, cancel
    // resolves false.
    for ((result, granted) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
      val reply = JsPromise().also { module.prepare(it.promise) }
      assertNotNull(shadowOf(activity).nextStartedActivityForResult)
      // The result is fed back by hand with the request code the dialog was started with, as the
      // activity would on its return.
      module.onActivityResult(activity, 20913, result, null)
      assertEquals(granted, reply.await().value)
    }
  }

  @Test
  fun amneziaWgStartsUpReportsAndStops() {
    assertEquals(null, start(config("amneziawg")).code)
    assertEquals("up", call(tunnel::status).value)
    val interfaceBuilder = ShadowVpnBuilder.last!!
    assertEquals(listOf("10.66.0.2/32", "fd62:6962:6962::1/64"), interfaceBuilder.addresses)
    assertEquals(listOf("192.168.0.0/16"), interfaceBuilder.excludedRoutes)
    // Metrics are null until the engine reports counters, hence the wait before reading bytesDown.
    until { call(tunnel::metrics).value != null }
    assertTrue(call(tunnel::metrics).map.getDouble("bytesDown") > 0)
    assertTrue(strings(call(tunnel::diagnose).map.getArray("notes")).any { "amneziawg" in it })

    val stop = call(tunnel::stop).map
    assertEquals("down", stop.getString("status"))
    assertEquals(false, stop.getBoolean("timedOut"))
    // After stop no native tunnel is left running.
    assertTrue(ShadowAwgNative.tunnels.isEmpty())
  }

  @Test
  fun lockdownAndNativeNotesFollowTheLinks() {
    ShadowVpnSystem.lockdown = true
    start(config("amneziawg"))
    assertEquals(true, call(tunnel::lockdown).value)
    // The first link's notes are kept. After the second start they should appear in the export,
    // followed by the current header and the new link's notes.
    val firstLink = BibiTunnelState.diagnosticNotes
    start(config("amneziawg"))
    val exported = strings(call(tunnel::nativeNotes).value)
    assertTrue(exported.containsAll(firstLink))
    // Everything after the last current header is exactly the running link's notes.
    assertEquals(BibiTunnelState.diagnosticNotes, exported.drop(exported.lastIndexOf(BibiTunnelState.CURRENT_HEADER) + 1))
  }

  @Test
  fun vlessRealityStartsUp() {
    assertEquals(null, start(config("vless-reality")).code)
    assertEquals("up", call(tunnel::status).value)
    // The VLESS interface gets only the module's own TUN DNS address as its DNS server.
    assertEquals(listOf(BibiVlessDns.TUN_DNS), ShadowVpnBuilder.last!!.dnsServers)
  }

  @Test
  fun badConfigAndMissingHandshakeReject() {
    // An mtu of 100 is below the minimum of 576, so start rejects with bad_config.
    assertEquals("bad_config", start(config("amneziawg") { getJSONObject("tunnel").put("mtu", 100) }).code)
    ShadowAwgNative.handshakes = false
    // With handshakes off the engine never confirms: start rejects with handshake_timeout and
    // status becomes failed.
    assertEquals("handshake_timeout", start(config("amneziawg")).code)
    assertEquals("failed", call(tunnel::status).value)
  }

  @Test
  fun revocationMarksItAndBringsTheTunnelDown() {
    start(config("amneziawg"))
    // onRevoke is the Android callback for withdrawn VPN consent. Teardown happens asynchronously,
    // hence the wait for DOWN.
    AndroidHost.vpnService!!.onRevoke()
    until { BibiTunnelState.status == BibiTunnelStatus.DOWN }
    assertEquals(true, call(tunnel::vpnRevoked).value)
    assertTrue(ShadowAwgNative.tunnels.isEmpty())
  }

  @Test
  fun networkChangeReachesTheRunningAdapter() {
    start(config("amneziawg"))
    // Only the move from the first network to the second counts as a change, so exactly one rebind
    // is expected.
    joinWifi(1, "home")
    joinWifi(2, "cafe")
    until { ShadowAwgNative.tunnels.values.single().rebinds == 1 }
  }

  @Test
  fun rawStatusAndForeignVpnReadTheNetworks() {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val vpn = ShadowNetwork.newInstance(7)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    // A VPN network owned by another uid, mapped to another package, is what makes the VPN
    // foreign.
    caps.setOwnerUid(12_345)
    shadowOf(connectivity).setNetworkCapabilities(vpn, caps)
    shadowOf(connectivity).addNetwork(vpn, connectivity.activeNetworkInfo)
    shadowOf(app.packageManager).setPackagesForUid(12_345, "org.other.vpn")

    // rawStatus packs tunnel state, VPN ownership and consent into one space-separated line.
    assertEquals("tunnel=down vpn=foreign prepared=yes", call(tunnel::rawStatus).value)
    assertEquals(true, call(tunnel::foreignVpn).map.getBoolean("active"))
  }

  @Test
  fun deviceKeyIsStableAndUsedWithoutAConfigKey() {
    val keys = Js.module<BibiDeviceKeysModule>()
    val key = call(keys::getOrCreatePublicKey).value as String
    // A second call returns the same key, so the key is created once and reused.
    assertEquals(key, call(keys::getOrCreatePublicKey).value)
    start(config("amneziawg"))
    // With no key in the config, the notes record that the Keystore key was used and quote its
    // first eight characters.
    assertTrue(BibiTunnelState.diagnosticNotes.any { "из Keystore: ${key.take(8)}" in it })
  }

  @Test
  fun previousExitsReportsAnExitAndAGoPanicOnce() {
    // The crash file opens with a line that is not a panic. The report starts at the panic marker
    // and joins the following lines with " | ".
    File(app.filesDir, "go-crash.txt").writeText("starting\npanic: runtime error\ngoroutine 1 [running]:\n")
    shadowOf(app.getSystemService(android.app.ActivityManager::class.java))
      .addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(1_000).build())

    val first = strings(call(tunnel::previousExits).value)
    assertEquals(2, first.size)
    // The Go panic comes first, then the process exit with its reason name.
    assertTrue(first[0].startsWith("паника движка Go: panic: runtime error | goroutine 1"))
    assertTrue("CRASH_NATIVE" in first[1])
    // A second call is empty, so each exit and panic is reported once.
    assertEquals(emptyList<String>(), strings(call(tunnel::previousExits).value))
  }
}
