/*
 * Drives a Media3 MediaController bound to AudioPlayerService and reports track changes back to
 * Unity. The controller starts connecting at construction, but its listener is attached and the
 * mediaController field is filled only after the first loadTrack or play. Until then, commands
 * posted to the main thread find a null controller and are logged and dropped. Next and previous
 * broadcasts and the end of playback go to PlaylistManager, a focus loss calls stop, and every
 * start of playback requests focus. release undoes the receiver, the subscription and the
 * controller connection.
 */
package com.solrofen.nativeaudioplayer

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.unity3d.player.UnityPlayer
import io.reactivex.rxjava3.disposables.CompositeDisposable

class AudioPlayerController(
    private val context: Context,
    private val playlistManager: PlaylistManager,
    private val audioTrackProvider: AudioTrackProvider,
    private val audioFocusManager: AudioFocusManager
) {

    companion object {
        private const val TAG = "AudioPlayerController"
    }

    private var mediaController: MediaController? = null
    /**
     * The token names the service component, so the controller connects to the session hosted by
     * AudioPlayerService.
     */
    private val sessionToken = SessionToken(context, ComponentName(context, AudioPlayerService::class.java))
    /**
     * buildAsync starts connecting right away. The main application looper ties controller calls
     * and callbacks to the main thread, which is why every controller access goes through
     * postToMain.
     */
    private val controllerFuture: ListenableFuture<MediaController> = MediaController.Builder(context, sessionToken)
        .setApplicationLooper(Looper.getMainLooper()).buildAsync()

    /**
     * Volatile so that a read through cachedIsPlaying from another thread sees the value written
     * by the latest listener callback.
     */
    @Volatile
    private var _cachedIsPlaying: Boolean = false

    // 快取當前音量
    private var _currentVolume: Float = 1.0f // 預設最大值
    private var _isMuted: Boolean = false
    private var _isLoop: Boolean = false
    private var _isInitialized: Boolean = false

    private val disposable = CompositeDisposable()

    /**
     * UnitySendMessage targets this GameObject name, so it must match the receiver object in the
     * Unity scene.
     */
    private val unityReceiverObjectName = "AndroidAudioPlayerCallbackReceiver"

    // 廣播接收器，用於監聽「下一首」和「上一首」指令
    private val broadcastReceiver = object : BroadcastReceiver() {
        // Only the two actions in broadcastFilter reach this receiver. The actual track change is
        // left to PlaylistManager.
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "Received broadcast for next/previous track")
            when (intent?.action) {
                CommandConstants.SEEK_TO_NEXT -> {
                    Log.d(TAG, "Received broadcast: SEEK_TO_NEXT")
                    playlistManager.nextTrack()

                }
                CommandConstants.SEEK_TO_PREVIOUS -> {
                    Log.d(TAG, "Received broadcast: SEEK_TO_PREVIOUS")
                    playlistManager.previousTrack()
                }
                else -> {
                    Log.w(TAG, "Received unknown action: ${intent?.action}")
                }
            }
        }
    }

    private val broadcastFilter = IntentFilter().apply {
        addAction(CommandConstants.SEEK_TO_NEXT)
        addAction(CommandConstants.SEEK_TO_PREVIOUS)
    }

    init {
        // 註冊廣播接收器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a receiver for non-system broadcasts must declare an export flag;
            // RECEIVER_EXPORTED lets broadcasts from other processes reach it.
            context.registerReceiver(broadcastReceiver, broadcastFilter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(broadcastReceiver, broadcastFilter)
        }
        // 訂閱 AudioFocusManager 的事件
        disposable.add(audioFocusManager.onAudioFocusLossObservable
            .subscribe {
                // Both permanent and transient losses end up here, so either one stops playback
                // and abandons focus rather than pausing.
                stop()
            }
        )
    }

    // 初始化 MediaController
    private fun initializeMediaController() {
        // Set before the controller connects, so calls made until then add no second listener.
        _isInitialized = true
        // directExecutor runs this on whichever thread completes the future, once the controller
        // has connected.
        controllerFuture.addListener({
            // Does not block, because the listener runs only after completion; it throws if the
            // connection failed.
            val controller = controllerFuture.get()
            // 監聽播放狀態，在播放結束時移動到下一首或重新播放。
            controller.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // 在 onPlaybackStateChanged 時更新快取
                    _cachedIsPlaying = controller.isPlaying
                    when (playbackState) {
                        Player.STATE_IDLE -> Log.i(TAG, "MediaController is idle.")
                        Player.STATE_BUFFERING -> Log.i(TAG, "MediaController is buffering.")
                        Player.STATE_READY -> Log.i(TAG, "MediaController is ready.")
                        Player.STATE_ENDED -> {
                            Log.i(TAG, "MediaController playback ended.")
                            // Posted so that the playlist change and the Unity callback run after
                            // this listener returns, not inside the player callback.
                            postToMain {
                                handleOnPlaybackEnded()
                            }
                        }
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // 在 onIsPlayingChanged 時更新快取
                    _cachedIsPlaying = isPlaying
                    Log.i(TAG, "isPlaying changed: $isPlaying")
                    if (isPlaying) {
                        // Focus is requested on every change to playing and the result is ignored.
                        // Each request replaces the one stored in AudioFocusManager.
                        audioFocusManager.requestAudioFocus()
                    }
                }
            })

            // Assigned only after the listener is attached, so blocks that ran earlier saw null.
            mediaController = controller
        }, MoreExecutors.directExecutor())
    }

    /**
     * Example: with looping on and current id 5, setTrackBgmId(5) is called with the same id. With
     * looping off, nextTrack advances. In both cases Unity then receives the resulting
     * currentTrackBgmId as a string.
     */
    private fun handleOnPlaybackEnded() {
        if (_isLoop) { // 使用內部變數判斷是否需要再生
            Log.i(TAG, "Looping enabled, restarting playback.")
            playlistManager.setTrackBgmId(playlistManager.currentTrackBgmId)
        } else {
            Log.i(TAG, "Playback ended, moving to next track.")
            playlistManager.nextTrack()
        }

        UnityPlayer.UnitySendMessage(
            unityReceiverObjectName, "SetCurrentPlayingBgmIdCallback",
            playlistManager.currentTrackBgmId.toString()
        )
        Log.i(TAG, "UnitySendMessage ended. Sent message to: $unityReceiverObjectName")
    }

    fun loadTrack(bgmId: Int) {
        // MediaController 還沒有準備好時，手動呼叫一次
        if (!_isInitialized) initializeMediaController()
        val track = audioTrackProvider.getTrackById(bgmId)
        // 檢查 track 是否為空，如果為空則不執行操作
        if (track.trackNo == null || track.audioUri == null) {
            Log.w(TAG, "Attempted to load an empty track for BGM ID $bgmId. Operation aborted.")
            return
        }
        val mediaItem = track.ToMediaItem()

        postToMain {
            if (mediaController?.isPlaying == true) {
                mediaController?.pause()
                Log.i(TAG, "Playback paused before loading new track.")
            }
            mediaController?.apply {
                // C.TIME_UNSET as the start position makes the item start from its default
                // position.
                setMediaItem(mediaItem, C.TIME_UNSET)
                prepare()
                Log.i(TAG, "Track with ID $bgmId loaded successfully.")
            } ?: Log.w(TAG, "MediaController is null. Cannot load track.")
        }
    }

    fun clearTrack() {
        // Unlike stop, this leaves audio focus held.
        postToMain {
            mediaController?.apply {
                stop()
                clearMediaItems()
                Log.i(TAG, "MediaController stopped and cleared media items.")
            } ?: Log.w(TAG, "MediaController is null. Cannot stop or clear media items.")
        }
    }

    fun play() {
        // Only play and loadTrack start the connection. pause, stop and volume calls made before
        // it are dropped because the controller is still null.
        if (!_isInitialized) initializeMediaController()
        postToMain {
            mediaController?.play() ?: Log.w(TAG, "MediaController is null. Cannot start playing.")
        }
    }

    fun pause() {
        postToMain {
            mediaController?.pause() ?: Log.w(TAG, "MediaController is null. Cannot pause playback.")
        }
    }

    fun stop() {
        // Focus is given up at once on the caller's thread, while the controller stops later on
        // the main thread.
        audioFocusManager.abandonAudioFocus()
        postToMain {
            mediaController?.stop() ?: Log.w(TAG, "MediaController is null. Cannot stop playback.")
        }
    }

    /**
     * Reflects the last listener callback rather than querying the player, so it stays false until
     * the controller has connected and reported playing.
     */
    val cachedIsPlaying: Boolean get() = _cachedIsPlaying

    // 設定音量
    fun setVolume(volume: Float) {
        // Example: 1.4 becomes 1.0 and -0.2 becomes 0.0.
        _currentVolume = volume.coerceIn(0.0f, 1.0f) // 確保音量在有效範圍內
        updateVolume()
    }

    // 靜音或解除靜音
    fun toggleMute(isMuted: Boolean) {
        // The stored volume is kept, so unmuting restores the last value given to setVolume.
        _isMuted = isMuted
        updateVolume()
    }

    // 統一處理音量的內部方法
    private fun updateVolume() {
        val args = Bundle()
        // Example: muted with a stored volume of 0.6 sends 0.0; unmuted, it sends 0.6.
        val volumeToSet = if (_isMuted) 0.0f else _currentVolume
        args.putFloat("volume", volumeToSet)

        // The command's own bundle stays empty. The volume travels separately in args under the
        // key "volume".
        val customCommand = SessionCommand("SET_VOLUME", Bundle())
        postToMain {
            val future = mediaController?.sendCustomCommand(customCommand, args)
            // The listener only logs once the future completes; it does not check the result the
            // session returns.
            future?.addListener({
                Log.d(TAG, "set volume command sent successfully")
            }, MoreExecutors.directExecutor()) ?: Log.w(TAG, "Failed to send setVolume custom command. MediaController is null.")
        }
    }

    fun toggleLoop(isLoop: Boolean) {
        // Only stored here. It is read when playback reaches STATE_ENDED, so it affects the next
        // end of a track.
        _isLoop = isLoop
        Log.d(TAG, "Looping is now set to $isLoop")
    }

    fun release() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so a second release is tolerated.
            context.unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "BroadcastReceiver was not registered or already unregistered.")
        }
        // clear disposes the focus-loss subscription but keeps the CompositeDisposable usable,
        // unlike dispose.
        disposable.clear()
        audioFocusManager.abandonAudioFocus()
        // 先保留引用，因為下方會在區塊執行前清空 mediaController
        val controller = mediaController
        // Teardown of the controller runs later on the main thread. The field and the flag below
        // are reset right away, so calls made after release find no controller.
        postToMain {
            controller?.apply {
                stop()
                clearMediaItems()
                Log.i(TAG, "MediaController stopped and cleared media items.")
            } ?: Log.w(TAG, "MediaController is null. Cannot stop or clear media items.")

            controller?.release()
            // releaseFuture also covers a connection that is still pending.
            MediaController.releaseFuture(controllerFuture)
        }
        mediaController = null
        // Resetting the flag lets a later play or loadTrack call initializeMediaController again.
        _isInitialized = false
        Log.i(TAG, "MediaController released.")
    }

    private fun postToMain(block: () -> Unit) {
        // A new main-looper Handler on each call. It always posts, even when already on the main
        // thread, so blocks run in the order they were posted, after the current main-thread work.
        Handler(Looper.getMainLooper()).post {
            block()
        }
    }
}
