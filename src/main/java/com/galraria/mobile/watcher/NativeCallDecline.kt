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
 * Fire-and-forget native call decline.
 *
 * The decline is an authenticated POST to the backend `end` endpoint with the
 * Bearer token from the watcher's stored credentials, so no JS runtime is
 * needed. It runs on a single background thread and only logs the outcome.
 */
object NativeCallDecline {
  private const val TAG = "GuardNativeCallDecline"
  private val executor = Executors.newSingleThreadExecutor()
  private val client = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build()
  private val jsonMedia = "application/json; charset=utf-8".toMediaType()

  fun sendAsync(context: Context, callId: String) {
    if (callId.isEmpty()) return
    val appContext = context.applicationContext
    executor.execute { sendBlocking(appContext, callId) }
  }

  private fun sendBlocking(context: Context, callId: String) {
    val creds = WatcherStore.load(context)
    if (creds == null) {
      EventLog.warn(TAG, "no creds; cannot decline call")
      return
    }
    if (creds.httpUrl.isEmpty()) {
      EventLog.warn(TAG, "no httpUrl; cannot decline call")
      return
    }

    val timestamp =
      SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())
    val data = JSONObject().apply {
      put("ended_by", "guard")
      put("duration_seconds", 0)
      put("timestamp", timestamp)
    }
    val url = creds.httpUrl
      .trimEnd('/') + "/api/v1/calls/$callId/end"

    val request = Request.Builder()
      .url(url)
      .post(data.toString().toRequestBody(jsonMedia))
      .header("content-type", "application/json")
      .header("authorization", "Bearer ${creds.accessToken}")
      .build()

    // Sent once; failures are only logged.
    try {
      client.newCall(request).execute().use { response ->
        if (response.isSuccessful) {
          EventLog.info(TAG, "call declined ($callId)")
        } else {
          EventLog.warn(TAG, "call decline http ${response.code} ($callId)")
        }
      }
    } catch (e: Throwable) {
      EventLog.error(TAG, "call decline io ($callId)", e)
    }
  }
}
