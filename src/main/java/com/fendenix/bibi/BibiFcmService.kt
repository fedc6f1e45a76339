package com.fendenix.bibi

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// FCM-сервис приложения. Журнал push: enqueue "received", затем "shown"
// после фактического показа уведомления.
class BibiFcmService : FirebaseMessagingService() {

    private fun inForeground(ctx: Context): Boolean {
        val proc = (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .runningAppProcesses?.find { it.pid == Process.myPid() }
        // A process missing from the list counts as background.
        return proc != null && proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Only data messages with t == "msg" and a non-blank mid are handled. All others are
        // dropped before anything is logged.
        if (data["t"] != "msg") return
        val mid = data["mid"]?.takeIf { it.isNotBlank() } ?: return
        val ctx = applicationContext
        // "received" is logged before the foreground check, whether or not a notification follows.
        BibiPush.enqueue(ctx, mid, "received")
        // В foreground шторка не дёргается: сигналим живому слушателю.
        // Не доставлено — значит показываем уведомление.
        if (!(inForeground(ctx) && BibiPushModule.emit("BibiPushMessage", mid))) {
            // Missing fields become empty strings. Title and body are capped at 80 and 500
            // characters.
            val title = data["title"].orEmpty().take(80)
            val body = data["body"].orEmpty().take(500)
            val marketing = data["cat"] == "marketing"
            // show() вернул false — не пишем "shown".
            if (BibiPush.show(ctx, mid, title, body, marketing)) BibiPush.enqueue(ctx, mid, "shown")
        }
    }

    // Токен FCM сменился — сигналим в JS.
    override fun onNewToken(token: String) {
        BibiPushModule.emit("BibiPushToken", null)
    }
}
