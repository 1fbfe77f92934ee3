package com.evtavio.gogh_android

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.solmenia.openurl.OpenUrl
import com.unity3d.player.UnityPlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/**
 * Does Unity's part under Robolectric: its activity calls each plug-in as Unity's scripts would.
 * Run by the README's example command, not by `mvn test`; -D properties give its inputs.
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    private val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    private val app = activity.application

    @Test
    fun run() {
        openUrl()
        pomodoro()
        reminder()
    }

    private fun openUrl() {
        val url = System.getProperty("url") ?: "https://example.org/"
        OpenUrl.openChromeCustomTab(url)
        println("OpenUrl started: ${shadowOf(activity).nextStartedActivity.toUri(0)}")
    }

    private fun pomodoro() {
        // Android's part: this device may set exact alarms, and starts the services it is asked to.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val work = Integer.getInteger("work", 25)
        val rest = Integer.getInteger("rest", 5)
        val elapsed = Integer.getInteger("elapsed", 300)
        PomodoroNotificationForegroundService.startService(activity, work, rest, elapsed, true,
            "Work", "Time to focus", "Break", "Time to rest")
        val service = Robolectric.buildService(PomodoroNotificationForegroundService::class.java,
            shadowOf(app).nextStartedService).create().startCommand(0, 1)

        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        println("Pomodoro work $work min, rest $rest min, elapsed $elapsed s: ${alarmManager.scheduledAlarms.size} alarms")
        alarmManager.scheduledAlarms.sortedBy { it.triggerAtTime }.forEach {
            val intent = shadowOf(it.operation).savedIntent
            val phase = if (intent.getBooleanExtra("isNextWork", true)) "work" else "break"
            val seconds = (it.triggerAtTime - SystemClock.elapsedRealtime()) / 1000
            println("  alarm ${intent.getIntExtra("notification_id", -1)}: $phase in $seconds s")
        }

        PomodoroNotificationForegroundService.stopService(activity)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        println("Pomodoro stopped: ${alarmManager.scheduledAlarms.size} alarms left")
    }

    private fun reminder() {
        // Android's part: the app goes to the background.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.packageName, 1, null).apply {
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }))
        app.sendBroadcast(Intent(app, RemindNotificationReceiver::class.java)
            .putExtra("notificationId", 100).putExtra("title", "Reminder").putExtra("message", "Your focus room is waiting"))
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(100)
        println("Reminder posted: id 100 on ${posted.channelId}: \"${posted.extras.getString(Notification.EXTRA_TITLE)}\" / " +
            "\"${posted.extras.getString(Notification.EXTRA_TEXT)}\"")
    }
}
