/*
 * Gives Activity-taking static entry points that drive MediaPlayerService through one shared
 * MediaController kept in the companion object. startService stores the channel fields and the
 * start uri, then connect builds a controller asynchronously; once it resolves, that uri is loaded
 * and prepared. Every command and query goes through the nullable controller, so before the
 * connection completes or after stopService, commands do nothing and queries return 0 or false.
 */
package com.selsanor.medialibrary

import android.app.Activity
import android.content.ComponentName
import android.graphics.Bitmap
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.io.File

class StaticLink {

    companion object {

        private var sessionToken: SessionToken? = null

        private var controller: MediaController? = null

        // Connects a controller to MediaPlayerService and loads the current uri once it is ready
        private fun connect(activity: Activity) {

            // The token only names the service component, so it is built once and reused across
            // stopService calls.
            if (sessionToken == null) {
                val componentName = ComponentName(activity, MediaPlayerService::class.java)
                sessionToken = SessionToken(activity, componentName)
            }

            // A connection left by an earlier start (with no stopService between) is released first.
            controllerFuture?.let { MediaController.releaseFuture(it) }
            controllerFuture = MediaController.Builder(activity, sessionToken!!).buildAsync()
            // The listener runs when the future completes, so get() does not block here. The first
            // load uses the stored uri, title and currentContentText with no artwork.
            controllerFuture?.addListener({
                controller = controllerFuture?.get()
                loadMedia(activity, uri, title, currentContentText, null)
            }, MoreExecutors.directExecutor())

        }

        /**
         * This becomes true only after the controller future resolves, not when startService
         * returns, and false again after stopService.
         */
        @JvmStatic
        fun isServiceStarted(): Boolean { return controller != null }
        @JvmStatic
        fun startService(activity: Activity, channelName: String, channelDescription: String, uri: Uri) {
            this.channelName = channelName
            this.channelDescription = channelDescription
            this.uri = uri
            connect(activity)
        }
        @JvmStatic
        fun startService(activity: Activity, channelName: String, channelDescription: String, path: String) {
            val mediaUri = Uri.fromFile(File(path))
            this.channelName = channelName
            this.channelDescription = channelDescription
            this.uri = mediaUri
            connect(activity)
        }
        @JvmStatic
        fun stopService(activity: Activity) {
            // Releasing the future also releases the controller it produced. Both fields are
            // cleared so the next startService builds a fresh connection.
            controller?.stop()
            controllerFuture?.let { MediaController.releaseFuture(it) }
            controllerFuture = null
            controller = null
        }
        @JvmStatic
        fun preparePlayer(activity: Activity) {
            controller?.prepare()
        }
        @JvmStatic
        fun playMedia(activity: Activity) {
            // In the ended state play() alone does not restart playback, so the position is
            // rewound first.
            if (controller?.playbackState == Player.STATE_ENDED) {
                controller?.seekTo(0L)
            }
            controller?.play()
        }
        @JvmStatic
        fun stopMedia(activity: Activity) {
            // Stop is a pause plus a rewind, so the item stays loaded and prepared, and playMedia
            // resumes from the start.
            controller?.pause()
            controller?.seekTo(0L)
        }
        @JvmStatic
        fun pauseMedia(activity: Activity) {
            controller?.pause()
        }
        @JvmStatic
        fun seek(activity: Activity, position: Long) {
            controller?.seekTo(position)
        }
        @JvmStatic
        fun seekFromCurrent(activity: Activity, position: Long) {
            // The offset is added to the current content position in milliseconds, so a negative
            // value goes back. For example, a position of 30000 with an offset of -10000 seeks to
            // 20000.
            controller?.run {  seekTo(contentPosition + position) }
        }
        @JvmStatic
        fun next(activity: Activity) {
            controller?.seekToNextMediaItem()
        }
        @JvmStatic
        fun previous(activity: Activity) {
            controller?.seekToPreviousMediaItem()
        }
        @JvmStatic
        fun skipMedia(activity: Activity, skipSegments: Int) {
            // This moves by playlist index, not by time. C.TIME_UNSET starts the target item at
            // its default position, so index 2 with skipSegments 1 jumps to index 3.
            controller?.run {  seekTo(currentMediaItemIndex + skipSegments, C.TIME_UNSET) }
        }
        @JvmStatic
        fun isPlaying(activity: Activity): Boolean {
            return controller?.isPlaying ?: false
        }
        @JvmStatic
        fun getCurrentLength(activity: Activity): Long {
            return controller?.duration ?: 0
        }
        @JvmStatic
        fun getCurrentPosition(activity: Activity): Long {
            return controller?.currentPosition ?: 0
        }
        @JvmStatic
        fun getCurrentMediaItemIndex(activity: Activity): Int {
            return controller?.currentMediaItemIndex ?: 0
        }
        @JvmStatic
        fun addMedia(activity: Activity, path: String, title: String, currentContentText: String, thumbnail: ByteArray?) {
            val uri = Uri.fromFile(File(path))
            val mediaItem = MediaItem.Builder()
                    .setUri(uri)
                    .setMediaMetadata(
                            MediaMetadata.Builder()
                                    .setArtworkData(thumbnail, MediaMetadata.PICTURE_TYPE_ILLUSTRATION)
                                    .setDescription(currentContentText)
                                    .setTitle(title)
                                    .build()
                    )
            .build()
            // Appends to the end of the playlist without preparing, whereas setMedia replaces the
            // playlist.
            controller?.addMediaItem(mediaItem)
        }
        @JvmStatic
        fun addMedia(activity: Activity, uri: Uri, title: String, currentContentText: String, thumbnail: ByteArray?) {
            val mediaItem = MediaItem.Builder()
                .setUri(uri)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setArtworkData(thumbnail, MediaMetadata.PICTURE_TYPE_ILLUSTRATION)
                        .setDescription(currentContentText)
                        .setTitle(title)
                        .build()
                )
                .build()
            controller?.addMediaItem(mediaItem)
        }
        @JvmStatic
        fun setMedia(activity: Activity, path: String, title: String, currentContentText: String, thumbnail: ByteArray?) {
            val uri = Uri.fromFile(File(path))
            loadMedia(activity, uri, title, currentContentText, thumbnail)
        }
        @JvmStatic
        fun setMedia(activity: Activity, uri: Uri, title: String, currentContentText: String, thumbnail: ByteArray?) {
            loadMedia(activity, uri, title, currentContentText, thumbnail)
        }

        private fun loadMedia(activity: Activity, uri: Uri, title: String, currentContentText: String, thumbnail: ByteArray?) {
            val mediaItem = MediaItem.Builder()
                .setUri(uri)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setArtworkData(thumbnail, MediaMetadata.PICTURE_TYPE_ILLUSTRATION)
                        .setDescription(currentContentText)
                        .setTitle(title)
                        .build()
                )
                .build()
            // setMediaItem replaces the whole playlist with this single item, and prepare follows
            // at once. Because the service sets playWhenReady, playback can begin without calling
            // playMedia.
            controller?.apply {
                setMediaItem(mediaItem)
                prepare()
            }
        }
        @JvmStatic
        fun clearPlaylist(activity: Activity) {
            controller?.apply {
                clearMediaItems()
                seekTo(0)
            }
        }

        /**
         * title and currentContentText supply the metadata for the load after each connect.
         * Nothing here assigns them, so callers set them before startService.
         */
        var title = "Default Title"
        var currentContentText = "Default Current content text"
        var bitmap: Bitmap? = null
        /**
         * startService overwrites channelName and channelDescription, and MediaPlayerService reads
         * them when it creates its channel.
         */
        var channelName = "Channel name"
        var channelDescription = "Default Description"

        /**
         * This must be assigned before connect, because the completion listener reads it; both
         * startService overloads set it first.
         */
        lateinit var uri: Uri

        /**
         * Kept so that a later connect or stopService can release the pending or finished
         * connection.
         */
        private var controllerFuture: ListenableFuture<MediaController>? = null

    }

}
