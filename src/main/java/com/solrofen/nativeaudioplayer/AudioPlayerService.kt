/*
 * Runs a media session around an ExoPlayer whose wrapper always offers next and previous, and
 * sends them as broadcasts inside this app instead of seeking. onCreate builds the player, wrapper
 * and callback, and onGetSession hands that one session to every controller. The callback allows
 * two custom commands when a controller connects and applies them to the session's player. A map
 * pairs each added listener with a companion listener so that the two can be added and removed
 * together.
 */
package com.solrofen.nativeaudioplayer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * The session that AudioPlayerController and AudioPlayerManager connect to. Next and previous do
 * not skip in the player: they are broadcast as CommandConstants to this app, where the playlist
 * decides which track comes next.
 */
class AudioPlayerService : MediaSessionService() {

    /**
     * Null before onCreate and after onDestroy, and onGetSession returns it unchanged, so a
     * controller that connects outside that span gets null.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Its own id, so that it can run beside MediaPlayerService's session (the default id).
        mediaSession = MediaSession.Builder(this, PlaylistSkipPlayer(ExoPlayer.Builder(this).build()))
            .setId(TAG)
            .setCallback(CustomCommandCallback())
            .build()
    }

    override fun onDestroy() {
        mediaSession?.run {
            release()
            // This is the PlaylistSkipPlayer, and a ForwardingPlayer passes release on to the
            // ExoPlayer it wraps.
            player.release()
            mediaSession = null
        }
        super.onDestroy()
        Log.i(TAG, "Service: onDestroy()")
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    private fun sendSkip(action: String) {
        Log.d(TAG, "Broadcasting $action")
        // setPackage limits delivery to receivers in this app's own package.
        sendBroadcast(Intent(action).setPackage(packageName))
    }

    /**
     * Offers next and previous at all times, and turns them into the skip broadcasts.
     */
    private inner class PlaylistSkipPlayer(player: Player) : ForwardingPlayer(player) {
        /**
         * For example, an ExoPlayer with one item reports no seek-to-next, but controllers still
         * receive all four skip commands here.
         */
        override fun getAvailableCommands(): Player.Commands = withSkipCommands(super.getAvailableCommands())

        /**
         * Returns true for the four skip commands even when the wrapped player lacks them, which
         * keeps it in line with getAvailableCommands.
         */
        override fun isCommandAvailable(command: Int): Boolean =
            command in SKIP_COMMANDS || super.isCommandAvailable(command)

        // The wrapped player reports its own commands to listeners (the session among them), so
        // each listener hears them again right after, with next and previous added.
        private val skipCommandListeners = HashMap<Player.Listener, Player.Listener>()

        override fun addListener(listener: Player.Listener) {
            super.addListener(listener)
            // The companion overrides only onAvailableCommandsChanged, and every other callback
            // keeps Player.Listener's empty default, so the listener hears no other event twice.
            val skipCommandListener = object : Player.Listener {
                override fun onAvailableCommandsChanged(availableCommands: Player.Commands) =
                    listener.onAvailableCommandsChanged(withSkipCommands(availableCommands))
            }
            // Keyed by the caller's own listener so that removeListener can find the companion and
            // remove it too.
            skipCommandListeners[listener] = skipCommandListener
            super.addListener(skipCommandListener)
        }

        override fun removeListener(listener: Player.Listener) {
            super.removeListener(listener)
            skipCommandListeners.remove(listener)?.let { super.removeListener(it) }
        }

        /**
         * None of the four calls super, so the wrapped player never changes item itself, and both
         * variants of a direction send the same action.
         */
        override fun seekToNext() = sendSkip(CommandConstants.SEEK_TO_NEXT)
        override fun seekToNextMediaItem() = sendSkip(CommandConstants.SEEK_TO_NEXT)
        override fun seekToPrevious() = sendSkip(CommandConstants.SEEK_TO_PREVIOUS)
        override fun seekToPreviousMediaItem() = sendSkip(CommandConstants.SEEK_TO_PREVIOUS)
    }

    /**
     * Accepts SET_VOLUME ("volume" in the args) and TOGGLE_LOOP ("isLoop" in the args).
     */
    private inner class CustomCommandCallback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            // The session accepts a custom command only if it is in this set, so without these two
            // adds onCustomCommand would never see them.
            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                .add(SessionCommand(SET_VOLUME, Bundle.EMPTY))
                .add(SessionCommand(TOGGLE_LOOP, Bundle.EMPTY))
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands)
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            // An unknown action returns not-supported and leaves the player untouched.
            when (customCommand.customAction) {
                // If "volume" is missing, the volume becomes 1.0f.
                SET_VOLUME -> session.player.volume = args.getFloat("volume", 1.0f)
                // A missing "isLoop" reads as false, so looping turns off; REPEAT_MODE_ONE repeats
                // only the current item.
                TOGGLE_LOOP -> session.player.repeatMode =
                    if (args.getBoolean("isLoop")) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    companion object {
        private const val TAG = "AudioPlayerService"
        private const val SET_VOLUME = "SET_VOLUME"
        private const val TOGGLE_LOOP = "TOGGLE_LOOP"
        private val SKIP_COMMANDS = intArrayOf(
            Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
        )

        /**
         * Commands behaves as a set, so a skip command that is already present is not duplicated.
         */
        private fun withSkipCommands(commands: Player.Commands): Player.Commands =
            commands.buildUpon().addAll(*SKIP_COMMANDS).build()
    }
}
