/*
 * Tests NativeAudioPlayer end to end under Robolectric. setUp loads two tracks keyed by bgm id,
 * sets the playlist [1,2] and waits for the player's MediaController to join the bound service's
 * single session. Tests then choose a bgm id and play. They observe the session player's current
 * URI and playing state, the messages recorded in UnityPlayer.sentMessages, and the playlist's
 * current id. Other tests cover next and previous from a second controller, loss of audio focus,
 * and the plain rules of PlaylistManager and AudioTrackProvider.
 */
package com.solrofen.nativeaudioplayer

import android.content.ComponentName
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.evtavio.gogh_android.MediaTestSupport.bindSessionService
import com.evtavio.gogh_android.MediaTestSupport.idleUntil
import com.evtavio.gogh_android.MediaTestSupport.writeWav
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAudioPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = bindSessionService(AudioPlayerService::class.java)
    /**
     * The session is read again on each access, and single() throws if the service holds no
     * session or more than one.
     */
    private val sessionPlayer: Player get() = service.get().sessions.single().player
    // Robolectric's AudioTrack plays as fast as it is written: track 1 is over at once, track 2 lasts.
    private val uri1 = Uri.fromFile(writeWav("bgm1.wav", 400))
    /**
     * The longer file is used wherever a track must still be playing when checked.
     */
    private val uri2 = Uri.fromFile(writeWav("bgm2.wav", 60000))
    private lateinit var unity: NativeAudioPlayer
    /**
     * This is a getter because unity is only assigned in setUp.
     */
    private val controller get() = unity.audioPlayerController

    @Before
    fun setUp() {
        // sentMessages is static, so it is cleared here to keep one test's messages out of the
        // next test's assertions.
        UnityPlayer.sentMessages.clear()
        unity = NativeAudioPlayer(Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get())
        unity.audioTrackProvider.loadTracks("""{"1":{"trackNo":1,"audioUri":"$uri1"},"2":{"trackNo":2,"audioUri":"$uri2"}}""")
        unity.playlistManager.setPlaylist("[1,2]")
        controller.play() // before the player's MediaController has connected: nothing to play yet
        // First waits for the service to list the controller, then idles the main looper so the
        // controller also sees the connection complete.
        assertTrue(idleUntil { service.get().sessions.single().connectedControllers.isNotEmpty() })
        shadowOf(Looper.getMainLooper()).idle() // the controller's side of the connection
    }

    @After
    fun tearDown() {
        controller.release()
        // The condition never holds, so this just lets the looper run until idleUntil gives up,
        // letting the release reach the session before the service is destroyed.
        idleUntil(50) { false }
        service.destroy()
    }

    private fun playing(uri: Uri) = idleUntil { sessionPlayer.currentMediaItem?.localConfiguration?.uri == uri && sessionPlayer.isPlaying }

    /**
     * The bgm id must be set before play, since play starts whatever id the playlist currently
     * holds.
     */
    private fun play(bgmId: Int) {
        unity.playlistManager.setTrackBgmId(bgmId)
        controller.play()
    }

    @Test
    fun atTheEndOfATrackTheNextIdPlaysAndUnityHearsIt() {
        play(1)

        // Track 1 ends at once, so reaching uri2 shows the playlist advanced on its own.
        assertTrue(playing(uri2))
        assertTrue(controller.cachedIsPlaying)
        assertEquals(2, unity.playlistManager.currentTrackBgmId)
        // Exactly one message is expected, for id 2.
        assertEquals(listOf("AndroidAudioPlayerCallbackReceiver.SetCurrentPlayingBgmIdCallback(2)"), UnityPlayer.sentMessages)
    }

    @Test
    fun loopReplaysTheSameIdAndVolumeReachesThePlayer() {
        controller.toggleLoop(true)
        play(1)

        // With loop on, the short track 1 ends and restarts, so at least two messages arrive.
        assertTrue(idleUntil { UnityPlayer.sentMessages.size >= 2 })
        // Every message names id 1, and the media item stays uri1.
        assertEquals(setOf("AndroidAudioPlayerCallbackReceiver.SetCurrentPlayingBgmIdCallback(1)"), UnityPlayer.sentMessages.toSet())
        assertEquals(uri1, sessionPlayer.currentMediaItem?.localConfiguration?.uri)

        controller.setVolume(0.4f)
        assertTrue(idleUntil { sessionPlayer.volume == 0.4f })
        // Muting takes the player's volume to 0 after it was set to 0.4.
        controller.toggleMute(true)
        assertTrue(idleUntil { sessionPlayer.volume == 0f })
    }

    @Test
    fun nextAndPreviousFromAnotherControllerMoveThePlaylist() {
        unity.playlistManager.setTrackBgmId(1)
        // A second controller, built from the service's token, stands apart from the player's own
        // controller.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, AudioPlayerService::class.java))).buildAsync()
        assertTrue(idleUntil { future.isDone })
        val headset = future.get()

        headset.seekToNext()
        // Next and previous sent from outside must move both the playlist id and the session's
        // media item.
        assertTrue(idleUntil { unity.playlistManager.currentTrackBgmId == 2 && sessionPlayer.currentMediaItem?.localConfiguration?.uri == uri2 })
        headset.seekToPrevious()
        assertTrue(idleUntil { unity.playlistManager.currentTrackBgmId == 1 && sessionPlayer.currentMediaItem?.localConfiguration?.uri == uri1 })
        headset.release()
    }

    @Test
    fun losingAudioFocusStopsPlayback() {
        play(2)
        assertTrue(playing(uri2))

        // This calls the listener from the last focus request with a full loss, as the system
        // would.
        shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)

        assertTrue(idleUntil { !sessionPlayer.isPlaying && sessionPlayer.playbackState == Player.STATE_IDLE })
    }

    @Test
    fun playlistAndTrackRules() {
        val playlist = PlaylistManager()
        // Records each list the playlist observable emits, starting with the value it holds at
        // subscription.
        val playlists = playlist.getOnCurrentPlaylistChangedObservable().test()
        playlist.setPlaylist("[10,20,30]")
        // 99 is not in the playlist, so the current id stays 0.
        playlist.setTrackBgmId(99)
        assertEquals(0, playlist.currentTrackBgmId)
        playlist.nextTrack() // the current id is not in the playlist: no move
        assertEquals(0, playlist.currentTrackBgmId)
        playlist.setTrackBgmId(30)
        // The playlist wraps around: next from 30 gives 10, and previous from 10 gives 30 again.
        playlist.nextTrack()
        assertEquals(10, playlist.currentTrackBgmId)
        playlist.previousTrack()
        assertEquals(30, playlist.currentTrackBgmId)
        playlist.clearPlaylist()
        // The first empty list comes at subscription, then [10,20,30] from setPlaylist, then an
        // empty list from clearPlaylist.
        assertEquals(listOf(listOf(), listOf(10, 20, 30), listOf()), playlists.values().map { it.toList() })

        val tracks = AudioTrackProvider()
        tracks.loadTracks("""{"5":{"trackNo":5,"audioUri":"a.wav"},"bgm":{"trackNo":6,"audioUri":"b.wav"}}""")
        assertEquals("a.wav", tracks.getTrackById(5).audioUri)
        // The entry stored under the key "bgm" is not found by id 6, and the lookup returns a
        // value equal to a default AudioTrack().
        assertEquals(AudioTrack(), tracks.getTrackById(6))
    }
}
