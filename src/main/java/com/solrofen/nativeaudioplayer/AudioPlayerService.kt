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

    private var mediaSession: MediaSession? = null
    private var player: ExoPlayer? = null

    override fun onCreate() {
        super.onCreate()
        val exoPlayer = ExoPlayer.Builder(this).build()
        player = exoPlayer
        mediaSession = MediaSession.Builder(this, PlaylistSkipPlayer(exoPlayer))
            .setCallback(CustomCommandCallback())
            .build()
    }

    override fun onDestroy() {
        // The session wraps the player, so it is released first.
        mediaSession?.run {
            release()
            mediaSession = null
        }
        player?.run {
            release()
            player = null
        }
        super.onDestroy()
        Log.i(TAG, "Service: onDestroy()")
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    private fun sendSkip(action: String) {
        Log.d(TAG, "Broadcasting $action")
        sendBroadcast(Intent(action).setPackage(packageName))
    }

    /**
     * Offers next and previous at all times, and turns them into the skip broadcasts.
     */
    private inner class PlaylistSkipPlayer(player: Player) : ForwardingPlayer(player) {
        private val skipCommands = listOf(
            Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
        )

        override fun getAvailableCommands(): Player.Commands =
            super.getAvailableCommands().buildUpon().addAll(*skipCommands.toIntArray()).build()

        override fun isCommandAvailable(command: Int): Boolean =
            command in skipCommands || super.isCommandAvailable(command)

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
            when (customCommand.customAction) {
                SET_VOLUME -> player?.volume = args.getFloat("volume", 1.0f)
                TOGGLE_LOOP -> player?.repeatMode =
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
    }
}
