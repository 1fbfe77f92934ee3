/*
 * Holds focus-timer and focus-room state pushed in through setters, and when an activity is about
 * to be destroyed, reports a running focus session and a room leave as POST requests. The requests
 * are queued as ApiCallWorker jobs in WorkManager, so they are not tied to the activity being torn
 * down. registerCallback must run first to hook the lifecycle callbacks, and the URLs, flags and
 * header must be set before destruction, or a request is skipped or sent with the header's initial
 * values.
 */
package com.solrofen.chambrapiexecutor

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.gson.Gson
import com.unity3d.player.UnityPlayer
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class ChambrApiExecutor(private val context: Context) : Application.ActivityLifecycleCallbacks {

    companion object {
        private const val TAG = "ChambrApiExecutor"
    }

    /**
     * Every request sends these values as its headers through toMap; setHeaderData fills them and
     * sets the flag below.
     */
    var _header = ChambrApiHeader()
    var _isHeaderDataInitialized = false

    var _isNeedToSendFocusTimerInfo = false
    var _isFocusTimerRunning = false
    /**
     * Null values are sent as "" for times and 0 for seconds when the focus body is built.
     */
    var _focusTimerStartTime: String? = null
    var _focusTimerEndTime: String? = null
    var _focusTimerWorkSeconds: Int? = null
    var _focusTimerBreakSeconds: Int? = null
    var _focusTimerResumeSeconds: Int? = null
    var _chambrFocusTimeUrl: String? = null

    var _isNeedToSendSpaceLeave = false
    var _isInFocusRoom = false
    var _chambrSpaceLeaveUrl: String? = null

    /**
     * Registers this object for the lifecycle of every activity in the application and starts
     * DestroyService.
     */
    fun registerCallback() {
        UnityPlayer.currentActivity?.application?.registerActivityLifecycleCallbacks(this)
        UnityPlayer.currentActivity.startService(Intent(UnityPlayer.currentActivity, DestroyService::class.java))
        Log.i(TAG, "registerCallback called.")
    }

    /**
     * Binding is refused by returning null, so this service can only be started, as
     * registerCallback does.
     */
    class DestroyService : Service() {
        override fun onBind(intent: Intent?): IBinder? {
            return null
        }
    }

    /**
     * The focus report and the room leave are checked separately, and each is sent only when its
     * send flag and its running or in-room flag are both set.
     */
    override fun onActivityPreDestroyed(activity: Activity) {
        Log.i(TAG, "onActivityPreDestroyed start.")

        if(_isNeedToSendFocusTimerInfo && _isFocusTimerRunning) {
            // 現在時刻を取得
            val nowInTokyo = ZonedDateTime.now(ZoneId.of("Asia/Tokyo"))
            // The end time is written in ISO offset form in Tokyo time, ending in +09:00.
            _focusTimerEndTime = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(nowInTokyo)
            // Clearing the flag keeps a later pre-destroy of another activity from sending the
            // same session again.
            _isFocusTimerRunning = false
            // フォーカス計測APIを呼び出す
            sendFocusTimeApiRequest(_focusTimerStartTime, _focusTimerEndTime, _focusTimerWorkSeconds, _focusTimerBreakSeconds, _focusTimerResumeSeconds)
        }

        if(_isNeedToSendSpaceLeave && _isInFocusRoom) {
            // Cleared like the focus session, so the leave is sent once.
            _isInFocusRoom = false
            sendSpaceLeaveApiRequest()
        }

        Log.i(TAG, "onActivityPreDestroyed end.")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // 特に何もしない
    }

    override fun onActivityStarted(activity: Activity) {
        // 特に何もしない
    }

    override fun onActivityResumed(activity: Activity) {
        // 特に何もしない
    }

    override fun onActivityPaused(activity: Activity) {
        // 特に何もしない
    }

    override fun onActivityStopped(activity: Activity) {
        // 特に何もしない
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // 特に何もしない
    }

    override fun onActivityDestroyed(activity: Activity) {
        // 特に何もしない
    }

    /**
     * These parameters shadow the fields of the same names, so the body uses the passed values,
     * while the URL and header come from the fields.
     */
    private fun sendFocusTimeApiRequest(
        _focusTimerStartTime: String?,
        _focusTimerEndTime: String?,
        _focusTimerWorkSeconds: Int?,
        _focusTimerBreakSeconds: Int?,
        _focusTimerResumeSeconds: Int?
    ) {
        // URLがnullの場合、送信を中断
        if (_chambrFocusTimeUrl == null) {
            Log.w(TAG, "ChambrApiExecutor: Urlがnullです。送信を中断します")
            return
        }

        // Headerデータをjson化
        val headerJson = Gson().toJson(_header.toMap())

        // ボディデータを構築してjson化
        val bodyMap = mapOf(
            "start_time" to (_focusTimerStartTime ?: ""),
            "end_time" to (_focusTimerEndTime ?: ""),
            "set_work_seconds" to (_focusTimerWorkSeconds ?: 0),
            "set_break_seconds" to (_focusTimerBreakSeconds ?: 0),
            "resume_seconds" to (_focusTimerResumeSeconds ?: 0)
        )
        val bodyJson = Gson().toJson(bodyMap)

        val inputData = Data.Builder()
            .putString("url", _chambrFocusTimeUrl)
            .putString("requestType", "POST")
            .putString("headersJson", headerJson)
            .putString("bodyJson", bodyJson)
            .build()

        val request = OneTimeWorkRequestBuilder<ApiCallWorker>()
            .setInputData(inputData)
            .build()

        WorkManager.getInstance(context.applicationContext).enqueue(request)

        val workInfo = WorkManager.getInstance(context.applicationContext).getWorkInfoById(request.id)
        // get() blocks the calling thread until WorkManager returns the job's info, and only its
        // state is logged.
        Log.i(TAG, workInfo.get().state.toString())
    }

    private fun sendSpaceLeaveApiRequest(
    ) {
        // URLがnullの場合、送信を中断
        if (_chambrSpaceLeaveUrl == null) {
            Log.w(TAG, "ChambrApiExecutor: Urlがnullです。送信を中断します")
            return
        }

        // Headerデータをjson化
        val headerJson = Gson().toJson(_header.toMap())

        val inputData = Data.Builder()
            .putString("url", _chambrSpaceLeaveUrl)
            .putString("requestType", "POST")
            .putString("headersJson", headerJson)
            .putString("bodyJson", "")
            .build()

        val request = OneTimeWorkRequestBuilder<ApiCallWorker>()
            .setInputData(inputData)
            .build()

        WorkManager.getInstance(context.applicationContext).enqueue(request)

        val workInfo = WorkManager.getInstance(context.applicationContext).getWorkInfoById(request.id)
        Log.i(TAG, workInfo.get().state.toString())
    }

    fun setChambrApiFocusTimeUrl(_url: String){
        _chambrFocusTimeUrl = _url
    }

    fun setIsNeedToSendFocusTimerInfo(_flag: Boolean){
        _isNeedToSendFocusTimerInfo = _flag
    }

    fun setIsFocusTimerRunning(_flag: Boolean){
        _isFocusTimerRunning = _flag
    }

    fun setFocusTimerStartTime(_time: String){
        _focusTimerStartTime = _time
    }

    fun setFocusTimerEndTime(_time: String){
        _focusTimerEndTime = _time
    }

    fun setFocusTimerWorkSeconds(_seconds: Int){
        _focusTimerWorkSeconds = _seconds
    }

    fun setFocusTimerBreakSeconds(_seconds: Int){
        _focusTimerBreakSeconds = _seconds
    }

    fun setFocusTimerResumeSeconds(_seconds: Int){
        _focusTimerResumeSeconds = _seconds
    }

    fun setChambrApiSpaceLeaveUrl(_url: String){
        _chambrSpaceLeaveUrl = _url
    }

    fun setIsNeedToSendSpaceLeave(_flag: Boolean){
        _isNeedToSendSpaceLeave = _flag
    }

    fun setIsInFocusRoom(_flag: Boolean){
        _isInFocusRoom = _flag
    }

    /**
     * Overwrites all five header fields in the shared header, so requests queued afterwards carry
     * these values.
     */
    fun setHeaderData(_sequenceNo: Int, _platformType: Int, _deviceName: String, _version: String, _sessionId: String) {
        _header.sequenceNo = _sequenceNo
        _header.platformType = _platformType
        _header.deviceName = _deviceName
        _header.version = _version
        _header.sessionId = _sessionId

        _isHeaderDataInitialized = true
    }
}
