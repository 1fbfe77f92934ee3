/*
 * Names two custom command strings for seeking to the previous or next track.
 */
package com.solrofen.nativeaudioplayer

object CommandConstants {
    const val SEEK_TO_PREVIOUS: String = "com.solrofen.nativeaudioplayer.command.SEEK_TO_PREVIOUS"
    const val SEEK_TO_NEXT: String = "com.solrofen.nativeaudioplayer.command.SEEK_TO_NEXT"
}
