/*
 * Sends a periodic JSON heartbeat (guard, vessel, UTC timestamp, cached location and battery
 * level) from its own handler thread, and keeps a location listener feeding the cached fix.
 * start() marks the status alive, attaches the listener, seeds a last-known fix and posts the
 * tick, which re-posts itself every interval until stop() clears `running`, removes pending ticks,
 * detaches the listener and quits the thread. Every send runs on that one thread, whether it comes
 * from the tick or from sendNow, so the formatter and HTTP call are never used concurrently.
 * Credentials sit in a volatile field that updateCredentials and the 401 refresh path both
 * replace, and each send reads it once.
 */
package com.galraria.mobile.watcher

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Handler
import android.os.HandlerThread

import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Native heartbeat fallback. Fires every `INTERVAL_MS` on its own
 * HandlerThread, independently of the WebView JS.
 *
 * If the JS heartbeat was seen within `JS_FRESHNESS_MS` the tick is skipped,
 * so the two layers don't both send.
 *
 * Location: a `LocationListener` is registered on `start()` (or later, once
 * permission is granted). It fires on system location updates (10m movement
 * or 10s) and writes to [WatcherStatus]; `lastLocation` is its in-process cache.
 *
 * [updateCredentials] swaps in fresh credentials so token rotation stays in sync.
 */
class NativeHeartbeatScheduler(
    private val context: Context,
    initialCredentials: WatcherCredentials,
    private val refresher: TokenRefresher,
) {
    /**
     * The thread starts at construction, so sendNow can send even before start(); only the tick
     * checks `running`.
     */
    private val thread = HandlerThread("galraria-heartbeat").apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * These fields are written from callers' threads (start, stop, updateCredentials, the priming
     * in start) and read on the heartbeat thread, hence volatile.
     */
    @Volatile private var running = false
    @Volatile private var credentials: WatcherCredentials = initialCredentials
    @Volatile private var lastLocation: Location? = null
    @Volatile private var locationListenerAttached = false

    /**
     * The next tick is posted only after sendOnce returns, so a slow call stretches the gap: a 10s
     * timeout plus the 15s interval gives about 25s between sends.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val locationManager: LocationManager? =
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * Only the heartbeat thread uses this formatter. In UTC the XXX pattern prints the zero offset
     * as "Z".
     */
    private val isoFormatter = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        Locale.US,
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Updates arrive on the heartbeat looper, which is passed to requestLocationUpdates. A null
     * provider is recorded as an empty string.
     */
    private val locationListener = LocationListener { loc ->
        lastLocation = loc
        WatcherStatus.recordLocation(loc.latitude, loc.longitude, loc.provider ?: "")
    }

    private val tick = object : Runnable {
        override fun run() {
            // After stop() clears the flag, a tick that is already queued does nothing and does
            // not reschedule.
            if (!running) return
            try {
                refreshLocationProviderState()
                ensureLocationListenerAttached()
                sendOnce()
            } catch (t: Throwable) {
                EventLog.warn(TAG, "heartbeat tick threw", t)
            }
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    fun start() {
        // Repeated start() calls are ignored, so the tick is never posted twice.
        if (running) return
        running = true
        WatcherStatus.markHeartbeatAlive(true)
        attachLocationListener()
        primeLastKnownLocation()
        // Posted without a delay, so the first heartbeat goes out right away, not one interval
        // later.
        handler.post(tick)
    }

    fun stop() {
        if (!running) return
        running = false
        WatcherStatus.markHeartbeatAlive(false)
        // This only removes pending ticks; a tick that is already running finishes its send.
        handler.removeCallbacks(tick)
        detachLocationListener()
        thread.quitSafely()
    }

    /** Imperative one-shot heartbeat, run on the heartbeat thread. */
    fun sendNow() {
        // Posted instead of run inline so it shares the heartbeat thread. The credential and
        // JS-freshness checks in sendOnce still apply.
        handler.post {
            try { sendOnce() } catch (t: Throwable) { EventLog.warn(TAG, "manual heartbeat threw", t) }
        }
    }

    /**
     * The new value is used from the next send on, because sendOnce snapshots the field once.
     */
    fun updateCredentials(next: WatcherCredentials) {
        credentials = next
    }

    fun isAlive(): Boolean = running && thread.isAlive

    // ---- internals ----

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Either grant is enough; coarse-only permission still lets the listener attach.
        return fine == PackageManager.PERMISSION_GRANTED ||
            coarse == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    private fun refreshLocationProviderState() {
        val lm = locationManager ?: run {
            WatcherStatus.recordLocationProviderState(false, false, false)
            return
        }
        val perm = hasLocationPermission()
        // runCatching turns a throwing provider query into "disabled", so the status update always
        // goes through.
        val gps = runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)
        val net = runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)
        WatcherStatus.recordLocationProviderState(perm, gps, net)
    }

    /**
     * If permission can only be granted at runtime, the scheduler may have
     * started before the user accepted the grant — `attachLocationListener`
     * early-returns in that case. Re-attach so the first heartbeat that has
     * permission gets fresh GPS coords.
     */
    private fun ensureLocationListenerAttached() {
        // The flag check comes first so a listener that is already attached is never registered a
        // second time.
        if (locationListenerAttached) return
        if (!hasLocationPermission()) return
        attachLocationListener()
        // Checked again because attach can still fail with permission, for example when neither
        // provider is enabled; the next tick then retries.
        if (locationListenerAttached) {
            EventLog.info(TAG, "location listener attached after permission grant")
            primeLastKnownLocation()
        }
    }

    @SuppressLint("MissingPermission")
    private fun attachLocationListener() {
        val lm = locationManager ?: run {
            WatcherStatus.recordLocationProviderState(false, false, false)
            return
        }
        val perm = hasLocationPermission()
        val gps = runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)
        val net = runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)
        // Provider state is recorded before the permission check, so the status also shows the
        // no-permission case.
        WatcherStatus.recordLocationProviderState(perm, gps, net)
        if (!perm) {
            EventLog.warn(TAG, "no location permission; skipping listener")
            return
        }
        try {
            // Both providers can feed the same listener; whichever fires last sets `lastLocation`.
            if (gps) lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, LOCATION_MIN_MS, LOCATION_MIN_M,
                locationListener, thread.looper,
            )
            if (net) lm.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, LOCATION_MIN_MS, LOCATION_MIN_M,
                locationListener, thread.looper,
            )
            // The flag is set only when at least one provider was registered, which keeps
            // ensureLocationListenerAttached retrying otherwise.
            if (gps || net) {
                locationListenerAttached = true
            } else {
                EventLog.warn(TAG, "no location providers enabled")
            }
        } catch (e: SecurityException) {
            EventLog.warn(TAG, "requestLocationUpdates security: ${e.message}")
        } catch (t: Throwable) {
            EventLog.warn(TAG, "requestLocationUpdates failed: ${t.message}")
        }
    }

    private fun detachLocationListener() {
        try {
            locationManager?.removeUpdates(locationListener)
        } catch (_: Throwable) { /* swallow */ }
        // Resetting the flag lets a later attach register the listener again.
        locationListenerAttached = false
    }

    @SuppressLint("MissingPermission")
    private fun primeLastKnownLocation() {
        val lm = locationManager ?: return
        if (!hasLocationPermission()) return
        try {
            val gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            val freshest = pickFreshest(gps, net)
            if (freshest != null) {
                lastLocation = freshest
                WatcherStatus.recordLocation(freshest.latitude, freshest.longitude, freshest.provider ?: "last-known")
            }
        } catch (_: SecurityException) { /* swallow */ }
    }

    /**
     * With equal timestamps the first argument wins; here that is the GPS fix, because GPS is
     * passed first.
     */
    private fun pickFreshest(a: Location?, b: Location?): Location? = when {
        a == null -> b
        b == null -> a
        a.time >= b.time -> a
        else -> b
    }

    private fun sendOnce() {
        val creds = credentials
        // Without these fields no request is built; the result is recorded with code 0 and a
        // reason.
        if (creds.guardId.isEmpty() || creds.vesselId.isEmpty() || creds.httpUrl.isEmpty()) {
            WatcherStatus.recordHeartbeatResult(0, "missing credentials")
            return
        }

        val jsLastSeen = WatcherStore.loadJsHeartbeatMs(context)
        val now = System.currentTimeMillis()
        // A stored value of 0 means JS has never reported, so native sends. Example: JS last seen
        // 30,000 ms ago is under 60,000, so this tick is skipped; at 75,000 ms native sends.
        if (jsLastSeen > 0 && now - jsLastSeen < JS_FRESHNESS_MS) {
            WatcherStatus.recordHeartbeatResult(0, "skipped: JS fresh ${now - jsLastSeen}")
            return
        }

        WatcherStatus.recordHeartbeatAttempt()
        // Snapshot taken once; when no fix exists yet, latitude and longitude go out as JSON
        // nulls.
        val loc = lastLocation
        val level = readBatteryLevel()
        WatcherStatus.recordBatteryLevel(level)

        val body = JSONObject().apply {
            put("guard_id", creds.guardId)
            put("vessel_id", creds.vesselId)
            put("timestamp", isoFormatter.format(Date()))
            put("gps_location", JSONObject().apply {
                if (loc != null) {
                    put("latitude", loc.latitude)
                    put("longitude", loc.longitude)
                } else {
                    put("latitude", JSONObject.NULL)
                    put("longitude", JSONObject.NULL)
                }
            })
            put("battery_level", level)
        }

        // trimEnd lets a base URL with or without a trailing slash produce exactly one slash
        // before the path.
        val url = creds.httpUrl.trimEnd('/') + "/api/v1/guard/heartbeat"
        val req = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .header("content-type", "application/json")
            .header("authorization", "Bearer ${creds.accessToken}")
            .build()

        try {
            client.newCall(req).execute().use { resp ->
                val code = resp.code
                if (code == 401) {
                    WatcherStatus.recordHeartbeatResult(code, "unauthorized; refreshing token")
                    // The refresh runs synchronously on the heartbeat thread. This heartbeat is
                    // not retried; the new token is first used on the next send. A null result
                    // leaves the credentials unchanged.
                    val fresh = refresher.refresh()
                    // The copy is made from the current field, not from the `creds` snapshot, so
                    // an updateCredentials that arrived during the call keeps its other values.
                    if (fresh != null) credentials = credentials.copy(accessToken = fresh)
                    return
                }
                if (!resp.isSuccessful) {
                    EventLog.warn(TAG, "heartbeat http $code")
                    WatcherStatus.recordHeartbeatResult(code, "http $code")
                    return
                }
                WatcherStatus.recordHeartbeatResult(code, null)
            }
        } catch (t: Throwable) {
            EventLog.warn(TAG, "heartbeat io: ${t.message}")
            // Transport failures are recorded with code 0, using the exception's class name when
            // it has no message.
            WatcherStatus.recordHeartbeatResult(0, t.message ?: t.javaClass.simpleName)
        }
    }

    private fun readBatteryLevel(): Int {
        try {
            val mgr = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            val pct = mgr?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
            // Values outside 0..100, including the -1 default, fall through to the broadcast read.
            if (pct in 0..100) return pct
        } catch (_: Throwable) { /* fall through */ }
        return readBatteryLevelFromBroadcast()
    }

    /** Sticky BATTERY_CHANGED read, used when BATTERY_PROPERTY_CAPACITY is unavailable. */
    private fun readBatteryLevelFromBroadcast(): Int {
        return try {
            // A null receiver only returns the current sticky BATTERY_CHANGED intent; nothing
            // stays registered.
            val intent = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            )
            val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Integer percent with truncation: level 45 at scale 50 gives 90, and level 7 at scale
            // 9 gives 77.
            if (level >= 0 && scale > 0) {
                (level * 100 / scale).coerceIn(0, 100)
            } else {
                // An unreadable battery is reported as 100.
                BATTERY_FALLBACK
            }
        } catch (_: Throwable) {
            BATTERY_FALLBACK
        }
    }

    companion object {
        private const val TAG = "NativeHeartbeat"
        /** 15s heartbeat cadence. */
        private const val INTERVAL_MS = 15_000L
        /** If the JS heartbeat updated within this window, defer to it. */
        private const val JS_FRESHNESS_MS = 60_000L
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        private const val BATTERY_FALLBACK = 100

        /** 10s minimum between system location callbacks; 10m minimum movement. */
        private const val LOCATION_MIN_MS = 10_000L
        private const val LOCATION_MIN_M = 10f
    }
}
