/*
 * Stores watcher credentials and a JS heartbeat timestamp in one private SharedPreferences file,
 * so background code can read them without the JS layer. save writes every credential key,
 * updateAccessToken replaces only the access token, and load rebuilds WatcherCredentials only when
 * all required keys are present and non-empty. Writes use apply(), which updates the in-memory
 * preferences at once and writes to disk in the background. clear removes every key in the file,
 * including the heartbeat timestamp.
 */
package com.galraria.mobile.watcher

import android.content.Context

/**
 * Persists the values the native watcher loops need to run without the
 * JS layer awake: access and refresh tokens, WebSocket URL, REST base URL,
 * and the guard / vessel identifiers.
 */
object WatcherStore {
    /**
     * Every method opens this file by name, so renaming it would leave existing saved values
     * unreadable.
     */
    private const val PREFS = "guard_watcher_prefs"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_WS_URL = "ws_url"
    private const val KEY_HTTP_URL = "http_url"
    private const val KEY_GUARD_ID = "guard_id"
    private const val KEY_VESSEL_ID = "vessel_id"
    /**
     * Kept apart from the credential keys: save and updateAccessToken never touch it, but clear
     * removes it.
     */
    private const val KEY_JS_HEARTBEAT_MS = "js_heartbeat_ms"

    fun save(
        context: Context,
        credentials: WatcherCredentials,
    ) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACCESS_TOKEN, credentials.accessToken)
            .putString(KEY_REFRESH_TOKEN, credentials.refreshToken)
            .putString(KEY_WS_URL, credentials.wsUrl)
            .putString(KEY_HTTP_URL, credentials.httpUrl)
            .putString(KEY_GUARD_ID, credentials.guardId)
            .putString(KEY_VESSEL_ID, credentials.vesselId)
            .apply()
    }

    /**
     * Leaves the other keys unchanged. If nothing else was saved, load still returns null because
     * the other required keys are missing.
     */
    fun updateAccessToken(
        context: Context,
        accessToken: String,
    ) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .apply()
    }

    fun load(context: Context): WatcherCredentials? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val access = prefs.getString(KEY_ACCESS_TOKEN, null)
        val refresh = prefs.getString(KEY_REFRESH_TOKEN, null)
        val ws = prefs.getString(KEY_WS_URL, null)
        val http = prefs.getString(KEY_HTTP_URL, null)
        val guardId = prefs.getString(KEY_GUARD_ID, null)
        val vesselId = prefs.getString(KEY_VESSEL_ID, null)
        // The refresh token is the only key left out of this check. A missing refresh token
        // becomes an empty string and does not make load fail.
        if (access.isNullOrEmpty() || ws.isNullOrEmpty() || http.isNullOrEmpty() ||
            guardId.isNullOrEmpty() || vesselId.isNullOrEmpty()
        ) {
            return null
        }
        return WatcherCredentials(
            accessToken = access,
            refreshToken = refresh.orEmpty(),
            wsUrl = ws,
            httpUrl = http,
            guardId = guardId,
            vesselId = vesselId,
        )
    }

    /**
     * Store the current time as the JS layer's last heartbeat timestamp.
     */
    fun noteJsHeartbeat(context: Context) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_JS_HEARTBEAT_MS, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns 0 when no JS heartbeat has been recorded, or after clear, so the result reads as a
     * very old heartbeat.
     */
    fun loadJsHeartbeatMs(context: Context): Long =
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_JS_HEARTBEAT_MS, 0L)

    fun clear(context: Context) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
