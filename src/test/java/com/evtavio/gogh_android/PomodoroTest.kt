/*
 * Checks the pomodoro scheduling service and its receiver. Starting runs the service in the
 * foreground and schedules twenty wake-up alarms that alternate between work and break. Stopping
 * cancels every alarm, and power-save mode without an exemption schedules none. Each delivered
 * phase posts a work or rest notification. `startSchedule` makes Unity's call, then delivers the
 * recorded start intent to a built service, as Android would.
 */
package com.evtavio.gogh_android

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class PomodoroTest {
    /**
     * These are getters, so each read sees the current application's shadow state.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var activity: UnityPlayerActivity

    @Before
    fun setUp() {
        // Exact alarms are allowed before every test; the power-save test changes only power-save
        // mode.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    }

    /** Unity's call, then Android's part: the service is created and handed the intent that was sent. */
    private fun startSchedule(): ServiceController<PomodoroNotificationForegroundService> {
        // 25 min work, 5 min rest, 300 s already elapsed, then the work and break titles and
        // texts.
        PomodoroNotificationForegroundService.startService(activity, 25, 5, 300, true, "wt", "wm", "bt", "bm")
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(PomodoroNotificationForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun startServiceRunsInForegroundAndSetsTwentyAlternatingAlarms() {
        val service = startSchedule().get()

        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Pomodoro_Notification_Channel", shadowOf(service).lastForegroundNotification.channelId)
        assertEquals(20, alarms.size)
        val now = SystemClock.elapsedRealtime()
        // Keys by notification id, with -1 when the extra is missing. The key set must be exactly
        // 0 to 19, so a duplicate or a gap fails.
        val byId = alarms.associateBy { shadowOf(it.operation).savedIntent.getIntExtra("notification_id", -1) }
        assertEquals((0 until 20).toSet(), byId.keys)
        for ((id, alarm) in byId) {
            // Each work/break pair adds 1800 s, and odd ids fire 1500 s later: id 3 is 300 + 1800
            // + 1500 = 3600 s from now.
            val expectedSeconds = 300 + (id / 2) * 1800 + (id % 2) * 1500
            assertEquals("alarm $id", expectedSeconds * 1000L, alarm.triggerAtTime - now)
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
            val intent = shadowOf(alarm.operation).savedIntent
            assertEquals("com.evtavio.gogh_android.NOTIFY", intent.action)
            assertEquals(PomodoroNotificationReceiver::class.java.name, intent.component!!.className)
            // The default is false, so a missing extra fails every even id.
            assertEquals(id % 2 == 0, intent.getBooleanExtra("isNextWork", false))
            assertEquals(listOf("wt", "wm", "bt", "bm"),
                listOf("workTitleText", "workMainText", "breakTitleText", "breakMainText").map { intent.getStringExtra(it) })
        }
    }

    @Test
    fun stopServiceCancelsEveryAlarmAndStops() {
        val controller = startSchedule()

        PomodoroNotificationForegroundService.stopService(activity)
        // The stop intent reaches the same service as start id 2.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

        assertEquals(0, alarms.size)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun powerSaveModeWithoutExemptionSetsNoAlarm() {
        // Power save is on and no exemption is set, so no alarm may be scheduled.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)

        startSchedule()

        assertEquals(0, alarms.size)
    }

    /**
     * Sends the NOTIFY broadcast straight to the receiver and idles the looper so it runs. Returns
     * the notification posted under the tag `pomodoro_phase` with that id.
     */
    private fun deliverPhase(id: Int, isNextWork: Boolean): Notification {
        app.sendBroadcast(Intent("com.evtavio.gogh_android.NOTIFY").setClass(app, PomodoroNotificationReceiver::class.java)
            .putExtra("notification_id", id).putExtra("isNextWork", isNextWork)
            .putExtra("workTitleText", "wt").putExtra("workMainText", "wm")
            .putExtra("breakTitleText", "bt").putExtra("breakMainText", "bm"))
        shadowOf(Looper.getMainLooper()).idle()
        return notifications.getNotification("pomodoro_phase", id)
    }

    @Test
    fun phaseNotificationPostsWorkOrBreakOnItsChannel() {
        val smallIcon = app.resources.getIdentifier("t_gogh_small_icon", "drawable", app.packageName)
        // `getIdentifier` returns 0 for a missing resource, so the icon must exist before it is
        // compared.
        assertNotEquals(0, smallIcon)

        val work = deliverPhase(4, true)
        assertEquals("Pomodoro_Work_Channel", work.channelId)
        assertEquals("wt", work.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("wm", work.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(smallIcon, work.smallIcon.resId)

        val rest = deliverPhase(5, false)
        assertEquals("Pomodoro_Rest_Channel", rest.channelId)
        assertEquals("bt", rest.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("bm", rest.extras.getString(Notification.EXTRA_TEXT))
    }
}
