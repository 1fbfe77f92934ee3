/*
 * Checks the API executors against a local server. Destroying the activity after
 * `registerCallback` posts the focus session and the space leave with `chambr-` headers.
 * FocusTimerApiExecutor sends a DELETE only when a timer type is chosen and a session id is given.
 * ApiCallWorker fails without reaching the server on a missing URL, unreadable headers or an
 * unknown method. WorkManager runs synchronously, so a work item's state is final right after
 * enqueueing.
 */
package com.solrofen.chambrapiexecutor

import android.app.Application
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.unity3d.player.UnityPlayerActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChambrApiTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * One server per test, started in `setUp` and shut down in `tearDown`.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Android's start-up part: WorkManager, running its work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
        }
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Waits up to 5 s for the next request; the `!!` fails the test when none arrives.
     */
    private fun received() = server.takeRequest(5, TimeUnit.SECONDS)!!

    @Test
    fun destroyingTheActivityPostsTheFocusSessionAndTheSpaceLeave() {
        val unity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        ChambrApiExecutor(unity.get()).apply {
            setHeaderData(12, 1, "Pixel 8", "1.2.0", "session-abc")
            setChambrApiFocusTimeUrl(server.url("/focus").toString())
            setChambrApiSpaceLeaveUrl(server.url("/space/leave").toString())
            setIsNeedToSendFocusTimerInfo(true)
            setIsFocusTimerRunning(true)
            setFocusTimerStartTime("2026-12-17T10:00:00+09:00")
            setFocusTimerWorkSeconds(1500)
            setFocusTimerBreakSeconds(300)
            setFocusTimerResumeSeconds(120)
            setIsNeedToSendSpaceLeave(true)
            setIsInFocusRoom(true)
            registerCallback()
        }

        unity.pause().stop().destroy()

        // The two requests may arrive in either order, so they are keyed by path.
        val requests = listOf(received(), received()).associateBy { it.path }
        val focus = requests.getValue("/focus")
        assertEquals("POST", focus.method)
        val body = JSONObject(focus.body.readUtf8())
        assertEquals("2026-12-17T10:00:00+09:00", body.getString("start_time"))
        // `end_time` is taken when the request is sent, so only its offset is checked.
        assertTrue(body.getString("end_time"), body.getString("end_time").endsWith("+09:00"))
        assertEquals(listOf(1500, 300, 120), listOf("set_work_seconds", "set_break_seconds", "resume_seconds").map { body.getInt(it) })
        assertEquals(listOf("12", "1", "Pixel 8", "1.2.0", "session-abc"),
            listOf("sequence-no", "platform-type", "device-name", "version", "session-id").map { focus.getHeader("chambr-$it") })
        val leave = requests.getValue("/space/leave")
        assertEquals("POST", leave.method)
        // The space leave has an empty body and only the session id header is checked.
        assertEquals(0L, leave.bodySize)
        assertEquals("session-abc", leave.getHeader("chambr-session-id"))
    }

    /**
     * Work items are tagged with ApiCallWorker's class name.
     */
    private fun timerWork() = WorkManager.getInstance(app).getWorkInfosByTag(ApiCallWorker::class.java.name).get()

    @Test
    fun focusTimerSendsDeleteForTheChosenTimerOnly() {
        val executor = FocusTimerApiExecutor()
        executor.setPomodoroUrl("${server.url("/")}pomodoro/{session_id}")
        executor.setTimerSessionId("s-42")

        // With no timer type chosen, nothing is enqueued.
        executor.sendRequest(app, """{"chambr-session-id":"abc"}""") // type NONE
        assertEquals(0, timerWork().size)

        executor.setTimerType(FocusTimerType.POMODORO)
        executor.sendRequest(app, """{"chambr-session-id":"abc"}""")

        val request = received()
        assertEquals("DELETE", request.method)
        // `{session_id}` in the template is replaced by the timer session id `s-42`.
        assertEquals("/pomodoro/s-42", request.path)
        assertEquals("abc", request.getHeader("chambr-session-id"))
        assertEquals(WorkInfo.State.SUCCEEDED, timerWork().single().state)

        val noSession = FocusTimerApiExecutor()
        noSession.setTimerType(FocusTimerType.POMODORO)
        noSession.setPomodoroUrl("${server.url("/")}pomodoro/{session_id}")
        // The JSON has no `chambr-session-id`, so no work is added and the count stays at 1.
        noSession.sendRequest(app, "{}")
        assertEquals(1, timerWork().size)
    }

    @Test
    fun workerFailsWithoutUrlOnBadHeadersAndOnUnknownType() {
        val url = server.url("/x").toString()
        // The three failure cases: no URL, headers that are not JSON, and an unsupported method.
        val cases = listOf(
            Data.Builder().putString("requestType", "POST").build(),
            Data.Builder().putString("url", url).putString("headersJson", "not json").build(),
            Data.Builder().putString("url", url).putString("requestType", "PATCH").build(),
        )
        for (input in cases) {
            val request = OneTimeWorkRequestBuilder<ApiCallWorker>().setInputData(input).build()
            // `result.get()` waits for the enqueue; with the synchronous executor the worker has
            // already run.
            WorkManager.getInstance(app).enqueue(request).result.get()
            assertEquals(input.toString(), WorkInfo.State.FAILED, WorkManager.getInstance(app).getWorkInfoById(request.id).get()!!.state)
        }
        // None of the failed items reached the server within 300 ms.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }
}
