package com.galraria.mobile.watcher

import android.util.Log
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Exchanges a refresh token for a new access token with one blocking JSON POST to the server and
 * folds every failure into a null result. The request runs on the caller's thread, so it must be
 * called off the Android main thread.
 */
object GuardWatcherAuthRefresh {
    private const val TAG = "GuardWatcherRefresh"
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One shared client reuses connections across refreshes.
     */
    private val client = OkHttpClient()

    /**
     * Calls the server's refresh endpoint and returns the new access token
     * (or null on any failure).
     */
    fun refresh(httpUrl: String, refreshToken: String): String? {
        return try {
            if (refreshToken.isEmpty()) {
                Log.w(TAG, "no refresh token available")
                return null
            }

            // Trailing slashes are stripped, so a base ending in one or several slashes yields
            // exactly one slash before api.
            val url = httpUrl.trimEnd('/') + "/api/v1/auth/refresh"
            val body = JSONObject().put("refresh_token", refreshToken).toString()
            val request =
                Request.Builder()
                    .url(url)
                    .post(body.toRequestBody(JSON))
                    .header("content-type", "application/json")
                    .build()

            // execute blocks until the response arrives; use closes the response on every return
            // path, including the early returns.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "refresh http ${response.code}")
                    return null
                }
                val text = response.body?.string()
                if (text.isNullOrEmpty()) {
                    Log.w(TAG, "empty refresh body")
                    return null
                }
                val data = JSONObject(text)
                // optString returns an empty string for a missing key, so a missing token and an
                // empty token both take the null branch.
                val newToken = data.optString("access_token")
                if (newToken.isEmpty()) {
                    Log.w(TAG, "missing access_token in refresh response")
                    null
                } else {
                    Log.d(TAG, "refresh succeeded")
                    newToken
                }
            }
        } catch (err: IOException) {
            Log.w(TAG, "refresh io: ${err.message}")
            null
        } catch (t: Throwable) {
            Log.w(TAG, "refresh failed: ${t.message}")
            null
        }
    }
}
