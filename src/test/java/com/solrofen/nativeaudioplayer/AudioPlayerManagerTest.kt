/*
 * Tests AudioPlayerManager against the single session of a bound AudioPlayerService under
 * Robolectric. The test connects the media controller first, then builds a playlist from album
 * JSON and chooses a start track. It then switches tracks, turns on looping, and starts and pauses
 * playback. Checks that depend on the session side are polled with idleUntil, and tearDown
 * releases the manager before destroying the service.
 */
package com.solrofen.nativeaudioplayer

import android.net.Uri
import androidx.media3.common.Player
import com.evtavio.gogh_android.MediaTestSupport.bindSessionService
import com.evtavio.gogh_android.MediaTestSupport.idleUntil
import com.evtavio.gogh_android.MediaTestSupport.writeWav
import com.unity3d.player.UnityPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioPlayerManagerTest {
    private val service = bindSessionService(AudioPlayerService::class.java)
    private val manager = AudioPlayerManager(Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get())

    @After
    fun tearDown() {
        manager.release()
        service.destroy()
    }

    @Test
    fun playsAnAlbumFromTheChosenTrack() {
        manager.initializeMediaController()
        // Waits for getCurrentTrackNo to report 0 before any album is set, because the later calls
        // need the controller in place.
        assertTrue(idleUntil { manager.getCurrentTrackNo() == 0 })
        val album = """{"tracks":[{"audioUri":"${Uri.fromFile(writeWav("a.wav", 3000))}","title":"A"},
            {"audioUri":"${Uri.fromFile(writeWav("b.wav", 3000))}","title":"B"},{"title":"no audio"}]}"""
        // The third entry has no audioUri, so only 2 of the 3 tracks become media items.
        assertEquals(2, manager.createMediaItemPlaylist(album).size)

        manager.setMediaItems(album, 1)
        assertEquals(1, manager.getCurrentTrackNo())
        // Neither 2 (past the last of the two items) nor -1 is expected to move the track away
        // from index 1.
        manager.switchTrack(2)
        manager.switchTrack(-1)
        assertEquals(1, manager.getCurrentTrackNo())

        manager.toggleLoop(true)
        // Looping is read from the service's own session player, not through the manager.
        assertTrue(idleUntil { service.get().sessions.single().player.repeatMode == Player.REPEAT_MODE_ONE })
        manager.startPlaying() // the track repeats, so it is still playing when looked at
        assertTrue(idleUntil { manager.isPlaying() })
        manager.pausePlaying()
        assertTrue(idleUntil { !manager.isPlaying() })
    }
}
