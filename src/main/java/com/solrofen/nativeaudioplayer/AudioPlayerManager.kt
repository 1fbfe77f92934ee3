/*
 * Drives audio playback in a separate media service through a Media3 MediaController. The
 * constructor starts connecting to the service's session, and initializeMediaController stores the
 * controller once that connection completes. Playlists arrive as JSON, are turned into MediaItem
 * lists, and are handed to the controller with a chosen start track, then prepared without
 * starting playback. Volume, mute and looping are sent as custom session commands whose values
 * travel in an argument Bundle, while the manager keeps its own copies of that state. Until the
 * controller is stored, playback calls have no effect.
 */
package com.solrofen.nativeaudioplayer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import org.json.JSONException
import org.json.JSONObject

class AudioPlayerManager(private val context: Context) {

    /**
     * This is null until the connection future completes and initializeMediaController's listener
     * stores it. Every use goes through ?., so calls made before then skip the playback work.
     */
    private var mediaController: MediaController? = null
    private val sessionToken: SessionToken
    /**
     * The connection starts in init, but its result is read only by the listener added in
     * initializeMediaController, so that method must be called for mediaController to be set at
     * all.
     */
    private val controllerFuture: ListenableFuture<MediaController>

    // ▼▼▼ 自分で状態を管理するためのフラグ ▼▼▼
    private var isLoop = false
    private var currentVolume = 1.0f // 現在の音量を記憶
    private var isMuted = false      // ミュート状態を記憶
    /**
     * startPlaying checks this cached flag. Only startPlaying, pausePlaying and stopPlaying change
     * it, unlike isPlaying(), which asks the controller directly.
     */
    private var isPlaying = false

    /**
     * The parsed playlist is kept so that switchTrack can reload it with another start index; it
     * stays null until setMediaItems runs.
     */
    private var currentAlbum: List<MediaItem>? = null
    private var currentTrackNo: Int? = null

    companion object {
        private const val TAG = "BackgroundMusicManager"
    }

    init {
        // The token names AudioPlayerService by component, so the controller binds to that
        // service's session.
        sessionToken = SessionToken(context, ComponentName(context, AudioPlayerService::class.java))
        controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
    }

    fun initializeMediaController() {
        controllerFuture.addListener(
            {
                // directExecutor runs this on whichever thread completes the future, and get()
                // returns at once because the future is already done.
                mediaController = controllerFuture.get()
            },
            MoreExecutors.directExecutor()
        )
    }


    fun startPlaying() {
        // This returns early while the cached flag says playing; only pausePlaying and stopPlaying
        // reset the flag.
        if (isPlaying) return
        mediaController?.play() ?: run {
            Log.w(TAG, "MediaController is null. Cannot start playing.")
        }
        // This reads the controller's state right after play(). If playback has not begun yet, for
        // example while buffering, false is stored and a later call will invoke play() again.
        isPlaying = mediaController?.isPlaying ?: false
    }

    /**
     * The stored playlist is replaced even when parsing yields an empty list; switchTrack then
     * rejects every track number, because 0 is not below a size of 0.
     */
    fun setMediaItems(albumMetaDataJson: String, trackNo: Int = 0) {
        // 再生するメディアをセットする
        currentAlbum = createMediaItemPlaylist(albumMetaDataJson)

        // 指定された曲を再生する
        switchTrack(trackNo)
    }

    /**
     * This checks the index against the stored playlist; with 3 tracks, 0 to 2 pass, while 3 or -1
     * log a warning and return. It then loads the whole list starting at that index from its
     * default position (C.TIME_UNSET) and calls prepare without play.
     */
    fun switchTrack(trackNo: Int) {
        // 再生曲数を取得する
        val trackCount = currentAlbum?.size

        // プレイリストが存在し、指定された曲が範囲内か確認
        if (trackCount == null || trackNo < 0 || trackCount <= trackNo) {
            Log.w(TAG, "Invalid track number: $trackNo. Track count: $trackCount")
            return
        }

        // mediaControllerが存在する場合(nullでない場合)は以下を実行する
        mediaController?.let { mediaController ->
            // アルバムの再生をセットする
            currentAlbum?.let {
                // trackNo曲目からアルバムを再生する
                mediaController.setMediaItems(
                    /* mediaItems = */ it,
                    /* startIndex = */ trackNo,
                    /* startPositionMs = */ C.TIME_UNSET
                )
            }

            // Preparing But Must Not Start Playback
            mediaController.prepare()
        }
    }

    /**
     * Each tracks entry needs audioUri and may carry mediaId, title, artist and artworkUri, and
     * items keep the array order. A missing tracks key gives an empty list. An entry without
     * audioUri ends the loop, so three entries with the second lacking audioUri yield one item.
     */
    fun createMediaItemPlaylist(playListJson: String) : List<MediaItem> {
        val mediaItemPlaylist = mutableListOf<MediaItem>()

        try{
            val playlistJsonObject = JSONObject(playListJson)

            if (!playlistJsonObject.has("tracks")) {
                Log.w(TAG, "playListJson does not have tracks. Returning an empty list.")
                return mediaItemPlaylist
            }

            val tracksJsonArray = playlistJsonObject.getJSONArray("tracks");
            val tracksCount = tracksJsonArray.length();

            for (trackNo in 0 until tracksCount) {
                val trackJsonObject = tracksJsonArray.getJSONObject(trackNo)

                if (!trackJsonObject.has("audioUri")) {
                    Log.w(TAG, "audioMetaDataJson does not have audioUri. Can not start playing.")
                    return mediaItemPlaylist
                }

                val audioUri = trackJsonObject.getString("audioUri")
                val mediaId = if(trackJsonObject.has("mediaId")) trackJsonObject.getString("mediaId") else null
                val title = if(trackJsonObject.has("title")) trackJsonObject.getString("title") else null
                val artist =  if(trackJsonObject.has("artist")) trackJsonObject.getString("artist") else null
                val artworkUri = if(trackJsonObject.has("artworkUri")) trackJsonObject.getString("artworkUri") else null

                // Uri.parse does not validate its input, so a malformed audioUri still produces an
                // item.
                val itemBuilder = MediaItem.Builder()
                    .setUri(Uri.parse(audioUri))

                if (mediaId != null) {
                    itemBuilder.setMediaId(mediaId)
                }

                val metaDataBuilder = MediaMetadata.Builder()
                if (artist != null) {
                    metaDataBuilder.setArtist(artist)
                }

                if (title != null) {
                    metaDataBuilder.setTitle(title)
                }

                if (artworkUri != null) {
                    metaDataBuilder.setArtworkUri(Uri.parse(artworkUri))
                }

                val mediaMetaData = metaDataBuilder.build()

                val mediaItem = itemBuilder
                    .setMediaMetadata(mediaMetaData)
                    .build()

                mediaItemPlaylist.add(mediaItem)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse playListJson: ${e.message}")
        }

        return mediaItemPlaylist
    }

    /**
     * This applies the same per-track parsing to a single object but catches nothing, so malformed
     * JSON propagates as JSONException, while a missing audioUri returns null.
     */
    @Throws(JSONException::class)
    fun createMediaItem(audioMetaDataJson: String) : MediaItem? {
        val itemMetaDataJson = JSONObject(audioMetaDataJson)

        if (!itemMetaDataJson.has("audioUri")) {
            Log.w(TAG, "audioMetaDataJson does not have audioUri. Can not start playing.")
            return null
        }

        val audioUri = itemMetaDataJson.getString("audioUri")
        val mediaId = if(itemMetaDataJson.has("mediaId")) itemMetaDataJson.getString("mediaId") else null
        val title = if(itemMetaDataJson.has("title")) itemMetaDataJson.getString("title") else null
        val artist =  if(itemMetaDataJson.has("artist")) itemMetaDataJson.getString("artist") else null
        val artworkUri = if(itemMetaDataJson.has("artworkUri")) itemMetaDataJson.getString("artworkUri") else null

        val itemBuilder = MediaItem.Builder()
            .setUri(Uri.parse(audioUri))

        if (mediaId != null) {
            itemBuilder.setMediaId(mediaId)
        }

        val metaDataBuilder = MediaMetadata.Builder()
        if (artist != null) {
            metaDataBuilder.setArtist(artist)
        }

        if (title != null) {
            metaDataBuilder.setTitle(title)
        }

        if (artworkUri != null) {
            metaDataBuilder.setArtworkUri(Uri.parse(artworkUri))
        }

        val mediaMetaData = metaDataBuilder.build()

        val mediaItem = itemBuilder
            .setMediaMetadata(mediaMetaData)
            .build()

        return mediaItem
    }

    fun pausePlaying() {
        // 一時停止
        mediaController?.pause()
        // The flag is cleared even when no controller is connected.
        isPlaying = false
    }

    fun stopPlaying() {
         // 停止
        mediaController?.stop()
        isPlaying = false
    }

    // アプリ終了時にリソースを解放する関数
    fun release() {
        // サービスを完全に停止
        context.stopService(Intent(context, AudioPlayerService::class.java))
        // The service is asked to stop first, then the controller and the future are released.
        // releaseFuture also covers a connection that never finished, where mediaController is
        // still null.
        mediaController?.release()
        MediaController.releaseFuture(controllerFuture)
        Log.i(TAG, "MediaController released.")
    }

    fun setVolume(volume: Float) {
        // The value is stored even while muted, so calling setVolume(0.4) during mute and then
        // toggleMute(false) sends 0.4.
        currentVolume = volume
        if (isMuted) return // ミュート中は何もしない

        val args = Bundle()
        args.putFloat("volume", currentVolume)
        // The volume travels only in args, the second argument of sendCustomCommand, while the
        // command's own Bundle stays empty.
        val command = SessionCommand("SET_VOLUME", Bundle())

        mediaController?.sendCustomCommand(command, args)?.also { future ->
            future.addListener(
                { Log.d(TAG, "set volume command sent successfully") },
                MoreExecutors.directExecutor()
            )
        } ?: run {
            Log.w(TAG, "Failed to send setVolume custom command. MediaController is null.")
        }
    }

    /**
     * Muting sends 0 and unmuting sends the remembered currentVolume, reusing the SET_VOLUME
     * command. The parameter shadows the field, so this.isMuted is needed.
     */
    fun toggleMute(isMuted: Boolean) {
        this.isMuted = isMuted
        val args = Bundle()

        // ミュート中は音量を0に、解除したら元の音量に戻す
        args.putFloat("volume", if (isMuted) 0f else currentVolume)

        // "SET_VOLUME" は既存のVolumeコマンドを再利用します
        val command = SessionCommand("SET_VOLUME", Bundle())

        mediaController?.sendCustomCommand(command, args)?.also { future ->
            future.addListener(
                { Log.d(TAG, "set volume command sent successfully") },
                MoreExecutors.directExecutor()
            )
        } ?: run {
            Log.w(TAG, "Failed to send setVolume custom command. MediaController is null.")
        }
    }

    fun toggleLoop(isLoop: Boolean) {
        // The flag is stored before sending, so it changes even when no controller is connected to
        // pass it on.
        this.isLoop = isLoop

        val args = Bundle()
        args.putBoolean("isLoop", isLoop)

        val command = SessionCommand("TOGGLE_LOOP", Bundle())

        mediaController?.sendCustomCommand(command, args)?.also { future ->
            future.addListener(
                { Log.d(TAG, "toggle loop command sent successfully") },
                MoreExecutors.directExecutor()
            )
        } ?: run {
            Log.w(TAG, "Failed to send toggle loop custom command. MediaController is null.")
        }
    }

    // 今音が鳴っているかを返す
    fun isPlaying(): Boolean {
        // This asks the controller on each call rather than reading the cached field, and returns
        // false when no controller is connected.
        return mediaController?.isPlaying ?: false
    }

    // 今なっている曲の番号を取得する
    fun getCurrentTrackNo(): Int {
        // The result is -1 when no controller is connected; otherwise it is the controller's index
        // into the list loaded by switchTrack.
        return mediaController?.currentMediaItemIndex ?: -1
    }
}
