/*
 * Sends GET, POST and DELETE requests with OkHttp without waiting for their answers. Each method
 * builds a request from the given URL and headers, queues it, and returns at once, while an
 * anonymous callback later prints the outcome to standard output. The three methods share no state
 * apart from the log tag, and each creates its own client. The caller never sees the response, its
 * status or any failure.
 */
package com.solrofen.chambrapiexecutor

import android.util.Log
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class HttpRequestSender() {
    companion object {
        private const val TAG = "HttpRequestSender"
    }

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun sendGet(targetUrl: String, headers: Headers) {
        Log.i(TAG, "sendGet called.")
        // A new client is built on every call, so each request gets its own connection pool and
        // dispatcher and reuses nothing from earlier calls.
        val client = OkHttpClient()

        val request = Request.Builder()
            .url(targetUrl)          // エンドポイントURL
            .headers(headers)        // ヘッダー
            .get()                   // GETメソッドを指定
            .build()

        // ヘッダー値にはセッションIDが含まれるため名前のみ出力する
        Log.i(TAG, headers.names().toString())
        // enqueue runs the call on OkHttp's background threads, so both callbacks run off the
        // calling thread and nothing they learn is passed back to the caller.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("GET failed: ${e.message}")
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response, and with it the body, on every path, including when
                // string() throws.
                response.use {
                    // isSuccessful is true only for codes 200 to 299, so a 404 or 500 arrives here
                    // in onResponse; onFailure covers only I/O errors such as timeouts or refused
                    // connections.
                    if (!response.isSuccessful) {
                        println("GET failed: ${response.code}")
                    } else {
                        // string() reads the whole body into memory and can be read only once per
                        // response; a missing body prints as null.
                        println("GET succeeded: ${response.body?.string()}")
                    }
                }
            }
        })
        // This is logged right after queuing, so it marks the hand-off to OkHttp and not the end
        // of the request.
        Log.i(TAG, "sendGet ended.")
    }

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun sendPost(targetUrl: String, headers: Headers, body: RequestBody) {
        Log.i(TAG, "sendPost called.")
        val client = OkHttpClient()

        val request = Request.Builder()
            .url(targetUrl)          // エンドポイントURL
            .headers(headers)        // ヘッダー
            .post(body)              // POSTメソッドを指定
            .build()

        // ヘッダー値にはセッションIDが含まれるため名前のみ出力する
        Log.i(TAG, headers.names().toString())
        Log.i(TAG, body.toString())
        // This follows the same asynchronous pattern as sendGet, with the body attached to the
        // POST.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("POST failed: ${e.message}")
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) {
                        println("POST failed: ${response.code}")
                    } else {
                        println("POST succeeded: ${response.body?.string()}")
                    }
                }
            }
        })
        Log.i(TAG, "sendPost ended.")
    }

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun sendDelete(targetUrl: String, headers: Headers) {
        Log.i(TAG, "sendDelete called.")
        val client = OkHttpClient()

        val request = Request.Builder()
            .url(targetUrl)          // エンドポイントURL
            .headers(headers)        // ヘッダー
            .delete()                // DELETEメソッドを指定
            .build()

        // ヘッダー値にはセッションIDが含まれるため名前のみ出力する
        Log.i(TAG, headers.names().toString())
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("DELETE failed: ${e.message}")
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) {
                        println("DELETE failed: ${response.code}")
                    } else {
                        println("DELETE succeeded: ${response.body?.string()}")
                    }
                }
            }
        })
        Log.i(TAG, "sendDelete ended.")
    }
}
