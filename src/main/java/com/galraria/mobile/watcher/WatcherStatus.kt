/*
 * Holds the latest diagnostic readings from the watcher loops in volatile fields of a single
 * object. The service, heartbeat, location, battery and WebSocket code call the mark and record
 * methods as events happen, and toJson reads every field into one JSONObject stamped with the
 * current time. Unset values use sentinels: a timestamp of 0 means the event has not happened, NaN
 * coordinates mean no fix yet, and a battery level of -1 means no reading. No call order is
 * required, and each writer overwrites only its own fields.
 */
package com.galraria.mobile.watcher

import org.json.JSONObject

/**
 * Process-local diagnostic state for the native watcher loops. In-memory
 * only, so it is reset on process death.
 */
object WatcherStatus {
    @Volatile private var serviceRunning = false
    /**
     * Set only when the service is marked running, so after a stop it still shows the last start
     * time.
     */
    @Volatile private var serviceStartedAtMs = 0L

    @Volatile private var heartbeatAlive = false

    /**
     * The attempt time is set before each request and the success time only on a 2xx result, so an
     * attempt newer than the last success shows that recent heartbeats failed.
     */
    @Volatile private var lastHeartbeatAttemptAtMs = 0L
    @Volatile private var lastHeartbeatSuccessAtMs = 0L
    @Volatile private var lastHeartbeatHttpCode = 0
    @Volatile private var lastHeartbeatError = ""

    @Volatile private var lastLocationAtMs = 0L
    /**
     * NaN stands for no fix yet, because JSON cannot encode NaN and toJson turns it into null.
     */
    @Volatile private var lastLat = Double.NaN
    @Volatile private var lastLng = Double.NaN
    @Volatile private var lastLocationProvider = ""

    /**
     * Stays -1 until the first battery reading arrives.
     */
    @Volatile private var lastBatteryLevel = -1

    /**
     * A connect leaves the last close code and reason in place, and a disconnect leaves the last
     * connect time, so both stay visible in the dump.
     */
    @Volatile private var wsConnected = false
    @Volatile private var lastWsConnectedAtMs = 0L
    @Volatile private var lastWsCloseCode = 0
    @Volatile private var lastWsCloseReason = ""

    @Volatile private var hasLocationPermission = false
    @Volatile private var gpsProviderEnabled = false
    @Volatile private var networkProviderEnabled = false

    fun markServiceRunning(running: Boolean) {
        serviceRunning = running
        if (running) serviceStartedAtMs = System.currentTimeMillis()
    }

    fun markHeartbeatAlive(alive: Boolean) {
        heartbeatAlive = alive
    }

    fun recordHeartbeatAttempt() {
        lastHeartbeatAttemptAtMs = System.currentTimeMillis()
    }

    fun recordHeartbeatResult(httpCode: Int, error: String?) {
        lastHeartbeatHttpCode = httpCode
        // A null error is stored as an empty string, so the JSON field is always a string.
        lastHeartbeatError = error ?: ""
        // A 503, for example, updates the code and error but leaves the last success time
        // unchanged.
        if (httpCode in 200..299) {
            lastHeartbeatSuccessAtMs = System.currentTimeMillis()
        }
    }

    fun recordLocation(lat: Double, lng: Double, provider: String) {
        lastLat = lat
        lastLng = lng
        lastLocationProvider = provider
        lastLocationAtMs = System.currentTimeMillis()
    }

    fun recordBatteryLevel(level: Int) {
        lastBatteryLevel = level
    }

    fun recordLocationProviderState(
        hasPermission: Boolean,
        gps: Boolean,
        network: Boolean,
    ) {
        hasLocationPermission = hasPermission
        gpsProviderEnabled = gps
        networkProviderEnabled = network
    }

    fun markWs(connected: Boolean, closeCode: Int = 0, closeReason: String = "") {
        wsConnected = connected
        if (connected) {
            lastWsConnectedAtMs = System.currentTimeMillis()
        } else {
            lastWsCloseCode = closeCode
            lastWsCloseReason = closeReason
        }
    }

    fun toJson(): JSONObject =
        JSONObject().apply {
            put("service_running", serviceRunning)
            put("service_started_at_ms", serviceStartedAtMs)
            put("heartbeat_alive", heartbeatAlive)
            put("last_heartbeat_attempt_at_ms", lastHeartbeatAttemptAtMs)
            put("last_heartbeat_success_at_ms", lastHeartbeatSuccessAtMs)
            put("last_heartbeat_http_code", lastHeartbeatHttpCode)
            put("last_heartbeat_error", lastHeartbeatError)
            put("last_location_at_ms", lastLocationAtMs)
            put("last_lat", if (lastLat.isNaN()) JSONObject.NULL else lastLat)
            put("last_lng", if (lastLng.isNaN()) JSONObject.NULL else lastLng)
            put("last_location_provider", lastLocationProvider)
            put("last_battery_level", lastBatteryLevel)
            put("ws_connected", wsConnected)
            put("last_ws_connected_at_ms", lastWsConnectedAtMs)
            put("last_ws_close_code", lastWsCloseCode)
            put("last_ws_close_reason", lastWsCloseReason)
            put("has_location_permission", hasLocationPermission)
            put("gps_provider_enabled", gpsProviderEnabled)
            put("network_provider_enabled", networkProviderEnabled)
            // Lets a reader work out the age of each timestamp against the same device clock.
            put("now_ms", System.currentTimeMillis())
        }
}
