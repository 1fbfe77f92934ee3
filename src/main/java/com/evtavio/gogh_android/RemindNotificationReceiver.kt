/*
 * Receives a broadcast carrying a notification id, title and message and, when no process of this
 * package is reported as foreground, posts a high-importance notification on a fixed channel that
 * opens the app's launch activity when tapped. The foreground test scans the running process list,
 * and the channel is created just before each post so that it exists by the time notify runs.
 */
package com.evtavio.gogh_android

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.core.app.NotificationCompat

class RemindNotificationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    // A null intent has no extras to show, so nothing is posted.
    if (intent == null) return

    // アプリが非フォアグラウンドの場合にのみ通知を表示
    if (!isAppInForeground(context)) {
      // A missing id falls back to 0, and posting again with an id already on screen replaces that
      // notification instead of adding one; a missing title or message leaves that text empty.
      val notificationId = intent.getIntExtra("notificationId", 0)
      val title = intent.getStringExtra("title")
      val message = intent.getStringExtra("message")

      // Launch the main activity when the notification is clicked
      val mainIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
      // If the package has no launch activity, the notification is still posted but has no tap
      // action. Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
      // PendingIntent, updated to the latest launch intent.
      val pendingIntent: PendingIntent? = mainIntent?.let {
        PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      }

      // From Android 8.0, a notification posted to a channel that was never created is not shown,
      // so the channel is created (an existing one is left as it is) before posting.
      val notificationBuilder = NotificationCompat.Builder(context, "remind_notification_channel")
        .setSmallIcon(context.resources.getIdentifier("t_gogh_small_icon", "drawable", context.packageName))
        .setLargeIcon(BitmapFactory.decodeResource(context.resources, context.resources.getIdentifier("t_gogh_large_icon", "drawable", context.packageName)))
        .setContentTitle(title)
        .setContentText(message)
        .setColor(Color.parseColor("#D4014E"))
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)

      val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(
        NotificationChannel("remind_notification_channel", "Remind Notification", NotificationManager.IMPORTANCE_HIGH))
      // The same channel id must be used here and in the builder, or the notification is posted to
      // a channel that does not exist.
      notificationManager.notify(notificationId, notificationBuilder.build())
    }
  }

  /**
   * Returns true only when a process whose name equals the package name exactly has foreground
   * importance; a null process list counts as background, so the notification is then shown.
   */
  private fun isAppInForeground(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningAppProcesses = activityManager.runningAppProcesses ?: return false
    for (processInfo in runningAppProcesses) {
      if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
        processInfo.processName == context.packageName) {
        return true
      }
    }
    return false
  }
}
