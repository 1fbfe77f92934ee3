/*
 * A WorkManager worker that sends one HTTP request described by its input data: a required url, a
 * requestType defaulting to GET, headers as a flat JSON object and, for POST, a JSON body. The
 * header JSON is turned into OkHttp Headers and passed with the URL to HttpRequestSender's
 * sendPost, sendGet or sendDelete. A missing URL or an unknown method ends in failure, while an
 * exception from the sender returns retry so WorkManager runs the job again later.
 */
package com.solrofen.chambrapiexecutor

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class ApiCallWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    companion object {
        private const val TAG = "ApiCallWorker"
    }

    override fun doWork(): Result {
        Log.i(TAG, "doWork called.")
        // Without a URL there is nothing to send, and failure stops WorkManager from retrying.
        val urlString = inputData.getString("url") ?: return Result.failure()
        val requestType = inputData.getString("requestType") ?: "GET"
        val headersJson = inputData.getString("headersJson") ?: "{}"
        val bodyJson = if (requestType == "POST") {
            inputData.getString("bodyJson") ?: "{}"
        } else {
            ""
        }

        // JSONからHeadersを構築
        val jsonObject = org.json.JSONObject(headersJson)
        // Each top-level key becomes one header, so {"Session-Id":"abc"} yields the header
        // Session-Id: abc.
        val headerMap = jsonObject.keys().asSequence().associateWith { jsonObject.getString(it) }

        val headersBuilder = Headers.Builder()
        headerMap.forEach { (key, value) ->
            headersBuilder.add(key, value)
        }
        val headers = headersBuilder.build()

        val sender = HttpRequestSender()

        return try {
            // The method is upper-cased only for this match, so "get" is handled as GET.
            when (requestType.uppercase()) {
                "POST" -> {
                    val requestBody =
                        bodyJson.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                    sender.sendPost(urlString, headers, requestBody)
                }

                "GET" -> {
                    sender.sendGet(urlString, headers)
                }

                "DELETE" -> {
                    sender.sendDelete(urlString, headers)
                }

                else -> {
                    Log.e(TAG, "Unsupported request type: $requestType")
                    // This return leaves doWork at once with failure, skipping the success log
                    // below.
                    return Result.failure()
                }
            }
            Log.d(TAG, "$requestType request sent successfully")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send $requestType request", e)
            // Any exception from the sender is treated as temporary, so WorkManager reschedules
            // the request.
            Result.retry()
        }
    }
}
