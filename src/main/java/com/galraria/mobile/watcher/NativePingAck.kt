/*
 * Acknowledges a ping by posting its id, with the stored credentials, on a background thread.
 * sendAsync drops empty ids and queues the work, and sendBlocking loads credentials at send time,
 * posts, and only logs the outcome. Acks are sent one at a time in the order queued, and nothing
 * is retried.
 */
package com.galraria.mobile.watcher

import android.content.Context

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Native ping-ack sender. Does a one-shot POST from a dedicated
 * single-thread executor so the caller is never blocked.
 */
object NativePingAck {
    private const val TAG = "GuardNativePingAck"
    /**
     * One thread for the object's lifetime, so acks are serialized and a slow request delays the
     * ones behind it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun sendAsync(context: Context, pingId: String) {
        if (pingId.isEmpty()) return
        // Only the application context is captured, so a queued task does not keep the caller's
        // context alive.
        val app = context.applicationContext
        executor.execute { sendBlocking(app, pingId) }
    }

    private fun sendBlocking(context: Context, pingId: String) {
        // Credentials are read when the task runs, not when it was queued, so they reflect the
        // store at send time.
        val creds = WatcherStore.load(context)
        if (creds == null) {
            EventLog.warn(TAG, "no creds; cannot ack ping")
            return
        }
        if (creds.httpUrl.isEmpty()) {
            EventLog.warn(TAG, "no httpUrl; cannot ack ping")
            return
        }

        val body = JSONObject().apply { put("ping_id", pingId) }
        val url = creds.httpUrl.trimEnd('/') + "/api/v1/guard/ping-ack"
        val req = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("content-type", "application/json")
            .header("authorization", "Bearer ${creds.accessToken}")
            .build()

        try {
            // Non-2xx responses are only logged; the ack is not retried.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    EventLog.warn(TAG, "ping ack http ${resp.code} ($pingId)")
                } else {
                    EventLog.info(TAG, "ping ack sent ($pingId)")
                }
            }
        } catch (t: Throwable) {
            EventLog.error(TAG, "$pingId)", t)
        }
    }
}
