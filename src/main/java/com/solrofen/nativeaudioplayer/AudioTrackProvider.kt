/*
 * Parses a JSON object of tracks keyed by numeric strings into an in-memory map, then serves
 * lookups by integer ID; until loadTracks runs, every lookup misses.
 */
package com.solrofen.nativeaudioplayer

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class AudioTrackProvider {
    private var tracksById: Map<Int, AudioTrack> = emptyMap()

    init {
        Log.d(TAG, "AudioTrackProvider initialized")
    }

    fun loadTracks(jsonString: String) {
        val gson = Gson()
        val type = object : TypeToken<Map<String, AudioTrack>>() {}.type
        val tracks = gson.fromJson<Map<String, AudioTrack>>(jsonString, type)
        // Keys that do not parse as integers, such as "a1", are dropped, while "7" becomes 7.
        tracksById = tracks.mapNotNull { (key, value) ->
            key.toIntOrNull()?.let { it to value }
        }.toMap()
        Log.d(TAG, "Loaded ${tracksById.size} tracks from JSON")
    }

    fun getTrackById(bgmId: Int): AudioTrack {
        // A missing ID yields an empty AudioTrack rather than null.
        return tracksById[bgmId] ?: run {
            Log.w(TAG, "Track with ID $bgmId not found, returning empty AudioTrack")
            AudioTrack()
        }
    }

    companion object {
        private const val TAG = "AudioTrackProvider"
    }
}
