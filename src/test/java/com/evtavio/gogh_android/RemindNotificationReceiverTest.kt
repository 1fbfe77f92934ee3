/*
 * Checks that the reminder receiver posts only while the app's process is in the background. The
 * notification must appear on its own channel with the sent title and text, and tapping it must
 * open Unity's activity.
 */
package com.evtavio.gogh_android

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindNotificationReceiverTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Sends the reminder to the receiver and idles the main looper so the broadcast is handled
     * before any check.
     */
    private fun remind() {
        app.sendBroadcast(Intent(app, RemindNotificationReceiver::class.java)
            .putExtra("notificationId", 7).putExtra("title", "Back to focus").putExtra("message", "Your room is waiting"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun postsTheReminderOnlyWhileTheAppIsInTheBackground() {
        remind() // Robolectric's app process starts in the foreground
        assertEquals(0, shadowOf(notificationManager).allNotifications.size)

        // A cached-importance process counts as background, so the second reminder is posted.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.packageName, 1, null).apply {
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }))
        remind()

        val notification = shadowOf(notificationManager).getNotification(7)
        assertEquals("remind_notification_channel", notification.channelId)
        assertNotNull(notificationManager.getNotificationChannel("remind_notification_channel"))
        assertEquals("Back to focus", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your room is waiting", notification.extras.getString(Notification.EXTRA_TEXT))
        // Sending the content intent records an activity start on the application's shadow.
        notification.contentIntent.send()
        assertEquals(UnityPlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
