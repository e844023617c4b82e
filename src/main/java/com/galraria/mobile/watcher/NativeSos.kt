package com.galraria.mobile.watcher

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Native SOS sender. One POST with the stored credentials from a
 * single-thread executor, so the caller (a key handler, the fall countdown)
 * is never blocked. `reason` is sent as the SOS source.
 */
object NativeSos {
    private const val TAG = "GuardNativeSos"
    private val executor = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun sendAsync(context: Context, reason: String) {
        val app = context.applicationContext
        executor.execute { sendBlocking(app, reason) }
    }

    private fun sendBlocking(context: Context, reason: String) {
        val creds = WatcherStore.load(context)
        if (creds == null) {
            EventLog.warn(TAG, "no creds; cannot send SOS ($reason)")
            return
        }

        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        val body = JSONObject().apply {
            put("guard_id", creds.guardId)
            put("vessel_id", creds.vesselId)
            put("source", reason)
            put("timestamp", timestamp)
        }
        val req = Request.Builder()
            .url(creds.httpUrl.trimEnd('/') + "/api/v1/guard/sos")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("content-type", "application/json")
            .header("authorization", "Bearer ${creds.accessToken}")
            .build()

        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    EventLog.warn(TAG, "sos http ${resp.code} ($reason)")
                } else {
                    EventLog.info(TAG, "sos sent ($reason)")
                }
            }
        } catch (t: Throwable) {
            EventLog.error(TAG, "sos io ($reason)", t)
        }
    }
}
