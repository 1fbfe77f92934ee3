/*
 * Hosts a Media3 session around one ExoPlayer so that controllers elsewhere in the app can drive
 * playback. onCreate sets up the notification channel from StaticLink's fields, then builds the
 * player and a session that wraps it. Controllers reach that session through onGetSession, and
 * onDestroy releases both.
 */
package com.selsanor.medialibrary

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class MediaPlayerService : MediaSessionService(), Player.Listener {

    private var mediaSession: MediaSession? = null
    private var player: ExoPlayer? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = StaticLink.channelName
            val description: String = StaticLink.channelDescription
            val importance = NotificationManager.IMPORTANCE_LOW
            // The channel id and its visible name both come from StaticLink.channelName, so those
            // fields must be set before the service is created.
            val mChannel = NotificationChannel(StaticLink.channelName, name, importance)
            mChannel.description = description

            val notificationManager =  getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
        player = ExoPlayer.Builder(this).build()
        player?.playWhenReady = true
        player?.addListener(this)
        mediaSession = MediaSession.Builder(this, player!!).build()

    }

    override fun onDestroy() {
        // The session is released before the player it wraps, and both fields are nulled so
        // onGetSession returns null after teardown.
        mediaSession?.run {
            release()
            mediaSession = null
        }
        player?.run {
            release()
            player = null
        }
        super.onDestroy()
        Log.i("Service","Service: onDestroy()")
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

}
