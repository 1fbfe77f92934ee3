/*
 * Routes one send call to the pomodoro, count-up or count-down executor chosen by the stored timer
 * type, passing along the stored session ID. Callers set the type, the session ID and the matching
 * URL first; each executor keeps its own URL, so only the one for the active type needs to be set.
 */
package com.solrofen.chambrapiexecutor

import android.content.Context
import android.util.Log

class FocusTimerApiExecutor {
    private val pomodoroApiExecutor = PomodoroApiExecutor()
    private val countUpApiExecutor = CountUpApiExecutor()
    private val countDownApiExecutor = CountDownApiExecutor()
    /**
     * Starts as NONE, which makes sendRequest log a warning and send nothing.
     */
    private var timerType: FocusTimerType = FocusTimerType.NONE
    private var timerSessionId: String? = null

    fun setTimerType(type: FocusTimerType) {
        this.timerType = type
    }

    fun setTimerSessionId(sessionId: String) {
        this.timerSessionId = sessionId
    }

    fun setPomodoroUrl(url: String) {
        pomodoroApiExecutor.setUrl(url)
    }

    fun setCountUpUrl(url: String) {
        countUpApiExecutor.setUrl(url)
    }

    fun setCountDownUrl(url: String) {
        countDownApiExecutor.setUrl(url)
    }

    fun sendRequest(
        context: Context,
        headersJson: String
    ) {
        // タイマーセッションIDが未設定の場合は警告出力して処理を終了
        if (this.timerSessionId == null) {
            Log.w(TAG, "タイマーセッションIDが未設定なので送信を中断します")
            return
        }

        when (timerType) {
            FocusTimerType.POMODORO -> {
                pomodoroApiExecutor.sendRequest(context, headersJson, this.timerSessionId!!)
            }

            FocusTimerType.COUNT_UP -> {
                countUpApiExecutor.sendRequest(context, headersJson, this.timerSessionId!!)
            }

            FocusTimerType.COUNT_DOWN -> {
                countDownApiExecutor.sendRequest(context, headersJson, this.timerSessionId!!)
            }

            FocusTimerType.NONE -> {
                Log.w(TAG, "タイマー種類が未設定なので送信を中断します")
                return
            }
        }
    }

    companion object {
        private const val TAG = "FocusTimerApiExecutor"
    }
}
