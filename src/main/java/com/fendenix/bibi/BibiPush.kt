/*
 * Keeps a bounded journal of push message stages in SharedPreferences and posts notifications for
 * messages. enqueue appends a timestamped entry and trims the oldest entries. take hands back the
 * whole journal and removes it. Both run under one lock, so inside this process a take never falls
 * between an append's read and its write. show creates the channel for the message kind, builds a
 * tap intent for the app's launcher activity and posts the notification with the message id as its
 * tag.
 */
package com.fendenix.bibi

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Push: журнал этапов сообщений для JS (SharedPreferences) и показ уведомлений.
 */
object BibiPush {
  private const val PREFS = "bibi.push"
  private const val KEY_JOURNAL = "journal"

  /** Сколько последних записей хранит журнал. */
  const val MAX_ENTRIES = 50

  const val CHANNEL = "bibi.push"
  const val CHANNEL_MARKETING = "bibi.push.marketing"

  private val lock = Any()

  /** Добавляет в журнал запись `{mid, stage, at}`; записи сверх [MAX_ENTRIES] уходят с головы. */
  fun enqueue(context: Context, mid: String, stage: String) = synchronized(lock) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The journal is stored as a single JSON array string; when the key is missing, it starts from
    // an empty array.
    val journal = JSONArray(prefs.getString(KEY_JOURNAL, "[]"))
    journal.put(JSONObject().put("mid", mid).put("stage", stage).put("at", System.currentTimeMillis()))
    // For example, with 50 entries stored, the new one makes 51 and the oldest is removed, leaving
    // 50.
    while (journal.length() > MAX_ENTRIES) journal.remove(0)
    // apply updates the in-memory preferences at once and writes to disk later, so the next read
    // under the lock already sees this entry.
    prefs.edit().putString(KEY_JOURNAL, journal.toString()).apply()
  }

  /** Забирает журнал (по порядку записи) и очищает его. */
  fun take(context: Context): JSONArray = synchronized(lock) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The array read before removal is returned, so the caller gets the entries that were cleared.
    JSONArray(prefs.getString(KEY_JOURNAL, "[]")).also { prefs.edit().remove(KEY_JOURNAL).apply() }
  }

  /**
   * Уведомление, открывающее приложение по нажатию; рекламные идут в свой канал.
   * false — уведомления выключены или показать не удалось.
   */
  fun show(context: Context, mid: String, title: String, body: String, marketing: Boolean): Boolean {
    val manager = NotificationManagerCompat.from(context)
    // When notifications are disabled, this returns before any channel is created.
    if (!manager.areNotificationsEnabled()) return false
    val channel = if (marketing) CHANNEL_MARKETING else CHANNEL
    return try {
      // This runs on every show; for a channel id that already exists, the system keeps the user's
      // settings for it.
      manager.createNotificationChannel(
        NotificationChannelCompat.Builder(channel, NotificationManagerCompat.IMPORTANCE_DEFAULT)
          .setName(if (marketing) "Новости" else "Сообщения")
          .build()
      )
      // If the package has no launch intent, open is null and the notification has no tap action.
      val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
        // Every message uses request code 0 and the same launch intent, so all of them share one
        // PendingIntent.
        PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
      }
      // The tag is mid and the id is 0, so a second notification for the same mid replaces the
      // first.
      manager.notify(
        mid, 0,
        NotificationCompat.Builder(context, channel)
          .setSmallIcon(android.R.drawable.ic_dialog_email)
          .setContentTitle(title)
          .setContentText(body)
          .setContentIntent(open)
          .setAutoCancel(true)
          .build()
      )
      // true means notify returned without an exception.
      true
    } catch (e: RuntimeException) {
      // Например, SecurityException без разрешения на уведомления.
      false
    }
  }
}
