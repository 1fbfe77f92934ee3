/*
 * Runs each plug-in once, in order, from a Unity activity built under Robolectric, and prints what
 * Android recorded instead of asserting it. The steps share one activity and its application.
 * `run()` fixes their order: opening a URL, pomodoro alarms, a reminder, then the property that
 * lets binding create real services, then the two media players and the API executor. The API step
 * must come last because it drives the shared activity to destroy. Each step takes its inputs from
 * system properties and falls back to defaults, including generated WAV files when no file is
 * named.
 */
package com.evtavio.gogh_android

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import android.net.Uri
import com.evtavio.gogh_android.MediaTestSupport.idleUntil
import com.evtavio.gogh_android.MediaTestSupport.writeWav
import com.selsanor.medialibrary.StaticLink
import com.solmenia.openurl.OpenUrl
import com.solrofen.chambrapiexecutor.ChambrApiExecutor
import com.solrofen.chambrapiexecutor.FocusTimerApiExecutor
import com.solrofen.chambrapiexecutor.FocusTimerType
import com.solrofen.nativeaudioplayer.NativeAudioPlayer
import com.unity3d.player.UnityPlayerActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Does Unity's part under Robolectric: its activity calls each plug-in as Unity's scripts would.
 * Run by the README's example command, not by `mvn test`; -D properties give its inputs.
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    /**
     * The activity is built and taken through start-up once per instance; `chambrApi` later drives
     * this same controller through pause, stop and destroy.
     */
    private val unity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
    private val activity = unity.get()
    /**
     * The application is where the shadows read started services and system services such as
     * alarms, notifications and processes.
     */
    private val app = activity.application

    @Test
    fun run() {
        // These three steps run before `robolectric.bindRealServices` is set.
        openUrl()
        pomodoro()
        reminder()
        // Android's part: binding creates the declared service, and the last unbind destroys it.
        System.setProperty("robolectric.bindRealServices", "true")
        bgm()
        mediaLibrary()
        // This step is last because it destroys the activity that every earlier step used.
        chambrApi()
    }

    /**
     * Loads two tracks into the BGM player and steps through load, play, skip, play and stop.
     * After each step it prints the current BGM id and the cached play state.
     */
    private fun bgm() {
        // Each track comes from the file named by the `track1` or `track2` property, or else from
        // a generated 1.5 s WAV.
        val files = listOf("track1", "track2").map { name ->
            System.getProperty(name)?.let(::File) ?: writeWav("$name.wav", 1500)
        }
        val player = NativeAudioPlayer(activity)
        // The condition is never true, so this always runs the looper and the clock for the full
        // 2000 ms.
        idleUntil(2000) { false } // the player's MediaController connects
        player.audioTrackProvider.loadTracks(files.withIndex().joinToString(",", "{", "}") { (i, file) ->
            """"${i + 1}":{"trackNo":${i + 1},"audioUri":"${Uri.fromFile(file)}"}"""
        })
        player.playlistManager.setPlaylist("[1,2]")
        // Waits up to `idleUntil`'s default of 8000 ms for the expected play state. The wait's
        // result is ignored, so after a timeout the line still prints the actual state.
        fun report(step: String, expectPlaying: Boolean) {
            idleUntil { player.audioPlayerController.cachedIsPlaying == expectPlaying }
            println("BGM $step: current id ${player.playlistManager.currentTrackBgmId}, playing ${player.audioPlayerController.cachedIsPlaying}")
        }
        // Setting the current BGM id fires NativeAudioPlayer's subscription, which loads track 1
        // without playing it, hence the expected `false`.
        player.playlistManager.setTrackBgmId(1)
        report("loaded", false)
        player.audioPlayerController.play()
        report("play", true)
        player.playlistManager.nextTrack() // loading the next track pauses playback
        report("skip", false)
        player.audioPlayerController.play()
        report("play", true)
        player.audioPlayerController.stop()
        report("stop", false)
        player.audioPlayerController.release()
    }

    private fun mediaLibrary() {
        // Uses the file in the `media` property or a generated 60 s WAV.
        val song = System.getProperty("media")?.let(::File) ?: writeWav("media.wav", 60000)
        fun report(step: String) = println("StaticLink $step: index ${StaticLink.getCurrentMediaItemIndex(activity)}, " +
            "position ${StaticLink.getCurrentPosition(activity)} ms, length ${StaticLink.getCurrentLength(activity)} ms, " +
            "playing ${StaticLink.isPlaying(activity)}")
        // The second and third arguments name the notification channel and its description, as
        // StaticLinkTest checks.
        StaticLink.startService(activity, "Media", "Media playback", song.path)
        // Waits until the service reports started and the loaded item has a known length.
        idleUntil { StaticLink.isServiceStarted() && StaticLink.getCurrentLength(activity) > 0 }
        report("started")
        StaticLink.playMedia(activity)
        idleUntil { StaticLink.isPlaying(activity) }
        report("play")
        StaticLink.seek(activity, 500)
        report("seek 500")
        // Adds the same file again as a second playlist item with its own title and description.
        StaticLink.addMedia(activity, song.path, "Second", "The same file again", null)
        idleUntil(300) { false } // the session hears of the second item
        report("add")
        StaticLink.next(activity)
        // After moving to the second item, waits until its length is known again before printing.
        idleUntil { StaticLink.getCurrentLength(activity) > 0 }
        report("next")
        StaticLink.stopService(activity)
        println("StaticLink stopped: service started ${StaticLink.isServiceStarted()}")
    }

    private fun openUrl() {
        // Uses the `url` property, or example.org when it is unset.
        val url = System.getProperty("url") ?: "https://example.org/"
        // OpenUrl takes no context, yet the started intent is recorded on this activity's shadow,
        // as OpenUrlTest shows.
        OpenUrl.openChromeCustomTab(url)
        println("OpenUrl started: ${shadowOf(activity).nextStartedActivity.toUri(0)}")
    }

    private fun pomodoro() {
        // Android's part: this device may set exact alarms, and starts the services it is asked to.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Work and rest are minutes and elapsed is seconds; the defaults 25, 5 and 300 match
        // PomodoroTest.
        val work = Integer.getInteger("work", 25)
        val rest = Integer.getInteger("rest", 5)
        val elapsed = Integer.getInteger("elapsed", 300)
        PomodoroNotificationForegroundService.startService(activity, work, rest, elapsed, true,
            "Work", "Time to focus", "Break", "Time to rest")
        // `startService` only records the intent, so it is taken from the application's shadow and
        // delivered to a built service as start id 1.
        val service = Robolectric.buildService(PomodoroNotificationForegroundService::class.java,
            shadowOf(app).nextStartedService).create().startCommand(0, 1)

        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        println("Pomodoro work $work min, rest $rest min, elapsed $elapsed s: ${alarmManager.scheduledAlarms.size} alarms")
        // With the default inputs, alarm 0 fires in 300 s for work, alarm 1 in 1800 s for a break,
        // and alarm 2 in 2100 s. A missing `isNextWork` extra prints as work.
        alarmManager.scheduledAlarms.sortedBy { it.triggerAtTime }.forEach {
            val intent = shadowOf(it.operation).savedIntent
            val phase = if (intent.getBooleanExtra("isNextWork", true)) "work" else "break"
            val seconds = (it.triggerAtTime - SystemClock.elapsedRealtime()) / 1000
            println("  alarm ${intent.getIntExtra("notification_id", -1)}: $phase in $seconds s")
        }

        // Stopping also records a start intent; delivering it to the same service as start id 2 is
        // what cancels the alarms.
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
        // An explicit broadcast to the receiver with id 100 and the title and message extras.
        app.sendBroadcast(Intent(app, RemindNotificationReceiver::class.java)
            .putExtra("notificationId", 100).putExtra("title", "Reminder").putExtra("message", "Your focus room is waiting"))
        // Idling the main looper delivers the broadcast, so the notification exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(100)
        println("Reminder posted: id 100 on ${posted.channelId}: \"${posted.extras.getString(Notification.EXTRA_TITLE)}\" / " +
            "\"${posted.extras.getString(Notification.EXTRA_TEXT)}\"")
    }

    private fun chambrApi() {
        // Android's start-up part: WorkManager. The game's API server is a local server here.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val server = MockWebServer()
        // Every request gets a default empty response, whatever its path.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
        }
        server.start()

        val focusTimer = FocusTimerApiExecutor()
        focusTimer.setTimerType(FocusTimerType.COUNT_DOWN)
        focusTimer.setCountDownUrl("${server.url("/")}timers/count-down/{session_id}")
        focusTimer.setTimerSessionId("timer-7")
        focusTimer.sendRequest(app, """{"chambr-session-id":"session-abc"}""")

        ChambrApiExecutor(activity).apply {
            // These values become the `chambr-sequence-no`, `chambr-platform-type`,
            // `chambr-device-name`, `chambr-version` and `chambr-session-id` headers.
            setHeaderData(1, 1, "Robolectric", "1.2.0", "session-abc")
            setChambrApiFocusTimeUrl(server.url("/focus-time").toString())
            setChambrApiSpaceLeaveUrl(server.url("/space/leave").toString())
            setIsNeedToSendFocusTimerInfo(true)
            setIsFocusTimerRunning(true)
            // The start time and the work, break and resume seconds become the focus-time body's
            // `start_time`, `set_work_seconds`, `set_break_seconds` and `resume_seconds` fields.
            setFocusTimerStartTime("2026-12-17T10:00:00+09:00")
            setFocusTimerWorkSeconds(1500)
            setFocusTimerBreakSeconds(300)
            setFocusTimerResumeSeconds(0)
            setIsNeedToSendSpaceLeave(true)
            setIsInFocusRoom(true)
            // After this call, destroying the activity posts the focus session and the space
            // leave.
            registerCallback()
        }
        // Unity's activity is about to be destroyed: the running session and the leave are sent.
        unity.pause().stop().destroy()

        // Drains every request in arrival order; a 2 s wait with nothing new ends the loop.
        while (true) {
            val request = server.takeRequest(2, TimeUnit.SECONDS) ?: break
            val headers = request.headers.joinToString { "${it.first}: ${it.second}" }
            // Reading the body consumes it. The space leave prints an empty body.
            println("Server received ${request.method} ${request.path} [$headers] body '${request.body.readUtf8()}'")
        }
        server.shutdown()
    }
}
