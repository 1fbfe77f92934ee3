/*
 * Enqueues a one-off WorkManager job that hands ApiCallWorker a DELETE request with an empty JSON
 * body for a session-specific URL, then logs the job's state. setUrl must run before sendRequest,
 * and the stored URL is reused for every later call.
 */
package com.solrofen.chambrapiexecutor

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class CountDownApiExecutor {
    private var url: String? = null

    fun setUrl(url: String) {
        this.url = url
    }

    /**
     * カウントダウンAPI通信を実行する関数
     * @param context コンテキスト
     * @param headersJson HTTPヘッダー
     * @param sessionId タイマーセッションID
     */
    fun sendRequest(
        context: Context,
        headersJson: String,
        sessionId: String
    ) {
        // URLが未設定の場合は警告出力して処理を終了
        if (this.url == null) {
            Log.w(TAG, "Urlがnullです。送信を中断します")
            return
        }

        // URLの{session_id}部分をタイマーセッションIDで置換
        val actualUrl = this.url!!.replace("{session_id}", sessionId)
        val inputData = Data.Builder()
            .putString("url", actualUrl)
            .putString("requestType", "DELETE")
            .putString("headersJson", headersJson)
            .putString("bodyJson", "{}")
            .build()

        val request = OneTimeWorkRequest.Builder(ApiCallWorker::class.java)
            .setInputData(inputData)
            .build()
        WorkManager.getInstance(context.applicationContext).enqueue(request)

        val workManager = WorkManager.getInstance(context.applicationContext)
        val workInfo = workManager.getWorkInfoById(request.id)
        // get() blocks the calling thread until the state query answers.
        Log.i(TAG,workInfo.get().state.toString())
    }

    companion object {
        private const val TAG = "CountDownApiExecutor"
    }
}
