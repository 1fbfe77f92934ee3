/*
 * Wraps the system audio focus API for media playback. requestAudioFocus builds a music-usage
 * focus request, stores it and asks AudioManager for focus. abandonAudioFocus hands that same
 * stored request back. Focus changes arrive through one listener, which forwards permanent and
 * transient losses to a serialized subject on the main thread. Consumers subscribe through the
 * hidden observable; ducking and regained focus produce no event.
 */
package com.solrofen.nativeaudioplayer

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

class AudioFocusManager(val context: Context) {

    /**
     * Both loss cases post through this handler, so subscribers receive the event on the main
     * thread whichever thread the system calls the listener on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // 監聽其他 App 對音訊焦點的搶佔
    private val afChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // 音訊焦點永久丟失。例如：其他音訊 App 開始播放。
            AudioManager.AUDIOFOCUS_LOSS -> mainHandler.post {
                Log.d(TAG, "Audio focus lost: $focusChange")
                onAudioFocusLossSubject.onNext(Unit)
            }
            // 音訊暫時被搶占。例如：收到電話、鬧鐘響起。
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> mainHandler.post {
                Log.d(TAG, "Audio focus lost: $focusChange")
                onAudioFocusLossSubject.onNext(Unit)
            }
            // 可降低音量繼續播放時不處理
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> { }
            // 音訊焦點重新獲得時不處理
            AudioManager.AUDIOFOCUS_GAIN -> { }
            else -> { Log.d(TAG, "Other audio focus change: $focusChange") }
        }
    }

    /**
     * Serialized so that onNext calls from different threads are delivered one at a time. A
     * PublishSubject keeps no history, so an observer that subscribes after a loss never sees it.
     */
    private val onAudioFocusLossSubject: Subject<Unit> = PublishSubject.create<Unit>().toSerialized()
    // 應用內部使用的Observable，用於訂閱音訊焦點丟失事件
    val onAudioFocusLossObservable: Observable<Unit> = onAudioFocusLossSubject.hide()

    // The last request, kept so that abandonAudioFocus can give it up.
    private var focusRequest: AudioFocusRequest? = null

    companion object {
        private const val TAG = "AudioFocusManager"
    }

    // 請求音訊焦點，成功時返回 true
    fun requestAudioFocus(): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Each call builds a fresh request and overwrites the stored one, so only the latest
        // request can be abandoned later.
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(afChangeListener)
            .build()
        this.focusRequest = focusRequest

        // 嘗試請求音訊焦點
        val result = audioManager.requestAudioFocus(focusRequest)

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    // Gives up the focus that requestAudioFocus took, which also unregisters the listener.
    fun abandonAudioFocus() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Does nothing if requestAudioFocus was never called. The stored request is not cleared,
        // so repeated calls pass the same request again.
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
    }
}
