/*
 * Keeps a playlist of integer IDs and the current ID, and publishes changes through
 * BehaviorSubjects, so a new subscriber gets the latest value at once. setPlaylist parses a JSON
 * int array. previousTrack and nextTrack step through it with wraparound and pass their choice to
 * setTrackBgmId. Assigning the public vars directly emits nothing.
 */
package com.solrofen.nativeaudioplayer

import android.util.Log
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

class PlaylistManager {
    var currentPlaylist: IntArray = intArrayOf()
    var currentTrackBgmId: Int = 0

    /**
     * Both subjects start with the initial values, 0 and an empty array.
     */
    private val onCurrentBgmIdChangedSubject = BehaviorSubject.createDefault(currentTrackBgmId)
    private val onCurrentPlaylistChangedSubject = BehaviorSubject.createDefault(currentPlaylist)

    /**
     * IDs not in the playlist are ignored, so calls made before setPlaylist do nothing.
     */
    fun setTrackBgmId(bgmId: Int) {
        if (!currentPlaylist.contains(bgmId)) {
            Log.d(TAG, "setTrackBgmId: bgmId $bgmId is not in the current playlist")
            return
        }

        currentTrackBgmId = bgmId
        onCurrentBgmIdChangedSubject.onNext(bgmId)
    }

    fun getOnCurrentBgmIdChangedObservable(): Observable<Int> {
        return onCurrentBgmIdChangedSubject.hide()
    }

    fun setPlaylist(playlistJson: String) {
        val gson: Gson = Gson()
        this.currentPlaylist = gson.fromJson(playlistJson, IntArray::class.java)
        onCurrentPlaylistChangedSubject.onNext(currentPlaylist)
    }

    fun clearPlaylist() {
        this.currentPlaylist = intArrayOf()
        onCurrentPlaylistChangedSubject.onNext(currentPlaylist)
    }

    fun getOnCurrentPlaylistChangedObservable(): Observable<IntArray> {
        return onCurrentPlaylistChangedSubject.hide()
    }

    fun previousTrack() {
        if (currentPlaylist.isEmpty()) {
            return;
        }

        // If the current ID is not in the playlist, for example after the playlist changes,
        // stepping does nothing.
        val foundIndex = currentPlaylist.indexOf(currentTrackBgmId)
        if (foundIndex < 0) {
            return;
        }

        // Wrap around to the last track when at the start
        var newIndex = foundIndex
        // With playlist [4,9,2] at index 0, newIndex becomes 3 and then 2, which selects 2.
        if (foundIndex == 0) {
            newIndex = currentPlaylist.size;
        }

        newIndex--;

        setTrackBgmId(currentPlaylist[newIndex]);
    }

    fun nextTrack() {
        if (currentPlaylist.isEmpty()) {
            return
        }

        val foundIndex = currentPlaylist.indexOf((currentTrackBgmId))
        if (foundIndex < 0) {
            return
        }

        // The modulo wraps the last index back to 0: at index 2 of three, (2+1)%3 = 0.
        setTrackBgmId(currentPlaylist[(foundIndex + 1) % currentPlaylist.size])
    }

    companion object {
        private const val TAG = "PlaylistManager"
    }
}
