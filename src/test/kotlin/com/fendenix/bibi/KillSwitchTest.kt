/*
 * Checks the kill switch. After a failed start with killSwitch on, the VPN interface is kept open
 * and an alarm is set. The interface is released once killSwitchHoldCapMs passes without recovery.
 * Handshakes fail in every test unless the test turns them back on, so the hold is what each test
 * observes.
 */
package com.fendenix.bibi

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.ShadowAwgNative
import stubs.ShadowVpnBuilder

class KillSwitchTest : TunnelTest() {
  private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
  /**
   * True while the established interface's file descriptor is open; it turns false once the
   * interface is released.
   */
  private val interfaceOpen get() = ShadowVpnBuilder.last!!.established!!.fileDescriptor.valid()

  private fun killSwitch(capMs: Long) = config("amneziawg") { put("killSwitch", true).put("killSwitchHoldCapMs", capMs) }

  @Before
  fun engineFails() {
    ShadowAwgNative.handshakes = false
  }

  @Test
  fun aFailureHoldsTheInterfaceAndAlertsAfterItsDelay() {
    assertEquals("handshake_timeout", start(killSwitch(120_000)).code)
    assertTrue(BibiTunnelState.holdingInterface)
    assertTrue(interfaceOpen)
    assertNotNull(alarms.peekNextScheduledAlarm())

    // After sixty seconds, well before the 120 s cap, the not-connected notification appears.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
    until { notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "VPN не подключён" } }
  }

  @Test
  fun pastTheCapTheInterfaceIsReleased() {
    start(killSwitch(15_000))
    ShadowSystemClock.advanceBy(Duration.ofSeconds(16))
    // Robolectric's alarm shadow does not fire alarms on its own. The alarm is sent by hand after
    // the clock passes the 15 s cap.
    alarms.peekNextScheduledAlarm()!!.operation!!.send()
    until { BibiTunnelState.killSwitchReleased }
    assertFalse(interfaceOpen)
    assertEquals(true, call(tunnel::killSwitchReleased).value)
  }

  @Test
  fun aRecoveryBeforeTheCapEndsTheHold() {
    start(killSwitch(120_000))
    // With handshakes on again a retry succeeds, which ends the hold and cancels the alarm.
    ShadowAwgNative.handshakes = true
    until { BibiTunnelState.status == BibiTunnelStatus.UP && !BibiTunnelState.holdingInterface }
    assertNull(alarms.peekNextScheduledAlarm())
  }

  @Test
  fun withoutKillSwitchNothingIsHeld() {
    start(config("amneziawg"))
    assertFalse(BibiTunnelState.holdingInterface)
    // Without the kill switch the interface is closed after the failure and no alarm is set.
    assertFalse(interfaceOpen)
    assertNull(alarms.peekNextScheduledAlarm())
  }
}
