package com.solrofen.nativeaudioplayer

import android.content.Context

/**
 * What Unity creates with its activity to start the BGM player: it builds the player's parts and
 * hands them to Unity's scripts, and each new current BGM id loads that id's track.
 */
class NativeAudioPlayer(context: Context) {
    val audioTrackProvider = AudioTrackProvider()
    val playlistManager = PlaylistManager()
    val audioFocusManager = AudioFocusManager(context)
    val audioPlayerController = AudioPlayerController(context, playlistManager, audioTrackProvider, audioFocusManager)

    init {
        playlistManager.getOnCurrentBgmIdChangedObservable().subscribe { bgmId -> audioPlayerController.loadTrack(bgmId) }
    }
}
