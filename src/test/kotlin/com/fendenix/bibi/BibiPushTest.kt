/*
 * Drives the FCM service directly with data messages. It checks three outputs: the notification
 * shade, the journal that JS drains through the push module, and the events a live JS context
 * receives. A kept message enters the journal as received. When no JS process is in the foreground
 * it is also posted as a notification and journalled as shown. takeJournal empties the journal on
 * every read. Only messages of type msg with a non-blank mid are kept; anything else leaves no
 * trace.
 */
package com.fendenix.bibi

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Process
import com.facebook.react.bridge.ReadableArray
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.JsPromise

@RunWith(RobolectricTestRunner::class)
class BibiPushTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Built through the service lifecycle so that onCreate has run before any message arrives.
   */
  private val fcm = Robolectric.buildService(BibiFcmService::class.java).create().get()
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

  /**
   * Puts each pair into the data bundle of a RemoteMessage, the form FCM data payloads take.
   */
  private fun receive(vararg data: Pair<String, String>) =
    fcm.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

  /** The journal as JS takes it: "mid stage" per entry. */
  private fun journal(): List<String> {
    val answer = JsPromise().also { Js.module<BibiPushModule>().takeJournal(it.promise) }.await()
    val entries = answer.value as ReadableArray
    // Flattens each entry map to "mid stage", so order and stages compare as plain strings.
    return (0 until entries.size()).map { entries.getMap(it)!!.run { "${getString("mid")} ${getString("stage")}" } }
  }

  @Test
  fun aMessageIsJournalledAndShown() {
    receive("t" to "msg", "mid" to "m1", "title" to "Привет", "body" to "Новая функция", "cat" to "marketing")
    val shown = notifications.single()
    assertEquals("Привет", shown.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("Новая функция", shown.extras.getCharSequence(Notification.EXTRA_TEXT))
    // The cat value marketing selects the marketing channel.
    assertEquals(BibiPush.CHANNEL_MARKETING, shown.channelId)
    assertEquals(listOf("m1 received", "m1 shown"), journal())
  }

  @Test
  fun otherMessagesAreDropped() {
    receive("t" to "sync", "mid" to "m1")
    // A blank mid counts as missing, so this message is dropped even though its type is msg.
    receive("t" to "msg", "mid" to " ", "title" to "Привет")
    assertEquals(emptyList<String>(), journal())
    assertEquals(0, notifications.size)
  }

  @Test
  fun theJournalIsHandedToJsInOrderOnce() {
    receive("t" to "msg", "mid" to "m1")
    receive("t" to "msg", "mid" to "m2")
    assertEquals(listOf("m1 received", "m1 shown", "m2 received", "m2 shown"), journal())
    // A second read is empty because taking the journal clears it.
    assertEquals(emptyList<String>(), journal())
  }

  @Test
  fun liveJsGetsTheTokenAndForegroundMessages() {
    // Before any live context exists, emit returns false: the event was not delivered.
    assertFalse(BibiPushModule.emit("BibiPushToken", null))
    val js = LiveJs()
    val module = BibiPushModule(js)
    // Marking this process as foreground makes the service hand the message to JS instead of
    // posting a notification.
    shadowOf(app.getSystemService(ActivityManager::class.java)!!).setProcesses(listOf(
      RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply { importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND }))

    fcm.onNewToken("token")
    receive("t" to "msg", "mid" to "m3", "title" to "Привет")
    module.invalidate()

    // The token event carries no payload. The message event carries only the mid.
    assertEquals(listOf("BibiPushToken" to null, "BibiPushMessage" to "m3"), js.events)
    assertEquals(0, notifications.size)
    // A message handed to foreground JS is journalled as received only, with no shown stage.
    assertEquals(listOf("m3 received"), journal())
  }
}
