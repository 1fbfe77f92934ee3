/*
 * Holds one track's optional fields and converts them into a Media3 MediaItem. Only audioUri,
 * title, artist and artworkUri reach the item; trackNo, duration and genre are kept on the track
 * but are not used by the conversion.
 */
package com.solrofen.nativeaudioplayer

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

data class AudioTrack(
    val trackNo: Int? = null,
    val audioUri: String? = null,
    val title: String? = null,
    val artist: String? = null,
    val artworkUri: String? = null,
    val duration: Int? = null,
    val genre: String? = null
) {
    /**
     * Each null field is skipped, so an all-null AudioTrack yields an item with no URI and empty
     * metadata.
     */
    fun ToMediaItem() : MediaItem {
        val mediaItemBuilder = MediaItem.Builder()

        audioUri?.let {
            mediaItemBuilder.setUri(Uri.parse(it))
        }

        val mediaMetadataBuilder = MediaMetadata.Builder()

        title?.let {
            mediaMetadataBuilder.setTitle(it)
        }
        artist?.let {
            mediaMetadataBuilder.setArtist(it)
        }
        artworkUri?.let {
            mediaMetadataBuilder.setArtworkUri(Uri.parse(it))
        }

        mediaItemBuilder.setMediaMetadata(mediaMetadataBuilder.build())

        return mediaItemBuilder.build()
    }

    companion object {
        private const val TAG = "AudioTrack"
    }
}
