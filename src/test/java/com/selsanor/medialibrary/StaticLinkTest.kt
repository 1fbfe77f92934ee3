/*
 * Drives StaticLink's static calls against MediaPlayerService: channel and item set-up, play,
 * pause, seek and stop, playlist moves, and disconnection on stop. One test lets binding create
 * the declared service, so that `startService` can set the channel names first. The others bind a
 * pre-created service through `bindSessionService`. State changes reach the controller through the
 * looper, so every check waits with `idleUntil`.
 */
package com.selsanor.medialibrary

import android.app.NotificationManager
import androidx.media3.common.C
import com.evtavio.gogh_android.MediaTestSupport.bindSessionService
import com.evtavio.gogh_android.MediaTestSupport.idleUntil
import com.evtavio.gogh_android.MediaTestSupport.writeWav
import com.unity3d.player.UnityPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class StaticLinkTest {
    private val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    /**
     * Each file is 60 s long, so a loaded item's length is 60000 ms.
     */
    private val song1 = writeWav("song1.wav", 60000)
    private val song2 = writeWav("song2.wav", 60000)

    /**
     * Set only by tests that pre-create the service, so `tearDown` destroys only what they built.
     */
    private var service: ServiceController<MediaPlayerService>? = null

    private fun start() {
        StaticLink.startService(activity, "Focus BGM", "Music while you focus", song1.path)
        // The service plays what is loaded once it is ready; by then the seek commands are known too.
        assertTrue(idleUntil { StaticLink.isServiceStarted() && StaticLink.isPlaying(activity) })
    }

    @After
    fun tearDown() {
        // Stops, lets the looper run for 50 ms, destroys any pre-created service, and clears the
        // property so it cannot reach later tests.
        StaticLink.stopService(activity)
        idleUntil(50) { false }
        service?.destroy()
        System.clearProperty("robolectric.bindRealServices")
    }

    @Test
    fun startServiceCreatesTheChannelAndLoadsTheItem() {
        // Android's order: binding creates the declared service, after startService has set the names.
        System.setProperty("robolectric.bindRealServices", "true")
        start()

        val channel = activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("Focus BGM")
        assertEquals("Music while you focus", channel.description)
        assertEquals(60000L, StaticLink.getCurrentLength(activity))
    }

    @Test
    fun playSeekAndStop() {
        service = bindSessionService(MediaPlayerService::class.java)
        start()
        StaticLink.pauseMedia(activity)
        assertTrue(idleUntil { !StaticLink.isPlaying(activity) })
        StaticLink.seek(activity, 500)
        // Seeks to 500 ms, then 200 ms back from there, giving 300.
        assertTrue(idleUntil { StaticLink.getCurrentPosition(activity) == 500L })
        StaticLink.seekFromCurrent(activity, -200)
        assertTrue(idleUntil { StaticLink.getCurrentPosition(activity) == 300L })

        StaticLink.playMedia(activity)
        assertTrue(idleUntil { StaticLink.isPlaying(activity) })
        StaticLink.stopMedia(activity)
        // Stopping pauses, returns to position 0 and keeps the item, so the length stays 60000.
        assertTrue(idleUntil { !StaticLink.isPlaying(activity) && StaticLink.getCurrentPosition(activity) == 0L })
        assertEquals(60000L, StaticLink.getCurrentLength(activity))
    }

    @Test
    fun playlistMovesReplacesAndClears() {
        service = bindSessionService(MediaPlayerService::class.java)
        start()
        StaticLink.addMedia(activity, song2.path, "Song 2", "Second", null)
        idleUntil(300) { false } // the session hears of the second item
        StaticLink.next(activity)
        assertTrue(idleUntil { StaticLink.getCurrentMediaItemIndex(activity) == 1 })
        StaticLink.previous(activity)
        assertTrue(idleUntil { StaticLink.getCurrentMediaItemIndex(activity) == 0 })
        StaticLink.skipMedia(activity, 1)
        assertTrue(idleUntil { StaticLink.getCurrentMediaItemIndex(activity) == 1 })

        // Replaces the playlist with one item, so `next` has nowhere to go and the index stays 0.
        StaticLink.setMedia(activity, song2.path, "Song 2", "Alone", null)
        idleUntil(300) { false }
        StaticLink.next(activity) // one item: nowhere to go
        assertTrue(idleUntil { StaticLink.getCurrentLength(activity) == 60000L })
        assertEquals(0, StaticLink.getCurrentMediaItemIndex(activity))

        StaticLink.clearPlaylist(activity)
        // An empty playlist reports `C.TIME_UNSET` as its length.
        assertTrue(idleUntil { StaticLink.getCurrentLength(activity) == C.TIME_UNSET })
    }

    @Test
    fun stopServiceDisconnectsTheControls() {
        service = bindSessionService(MediaPlayerService::class.java)
        start()
        StaticLink.stopService(activity)

        // Once stopped there is no session: play does nothing, and the length reads 0 rather than
        // `C.TIME_UNSET`.
        assertFalse(StaticLink.isServiceStarted())
        StaticLink.playMedia(activity)
        assertFalse(StaticLink.isPlaying(activity))
        assertEquals(0L, StaticLink.getCurrentLength(activity))
    }
}
