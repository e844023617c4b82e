/*
 * Runs an Android foreground service that keeps a guard's watcher session alive. It holds CPU and
 * Wi-Fi locks, keeps a websocket that turns server events into call, missed-call and ping
 * notifications, and runs a heartbeat scheduler and a fall detector. Credentials arrive as intent
 * extras through the companion's start helpers, or are reloaded from WatcherStore when the system
 * restarts the sticky service with a null intent. Any action other than STOP reapplies credentials
 * and then builds only the workers that are missing or dead. The companion keeps the live instance
 * so other code can ask for an immediate heartbeat.
 */
package com.galraria.mobile.watcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.galraria.mobile.MainActivity
import com.galraria.mobile.R

/**
 * Foreground service that owns the native watcher process state. It holds:
 *  • the persistent foreground notification with deep-link to MainActivity;
 *  • PARTIAL_WAKE_LOCK for the heartbeat scheduler;
 *  • WIFI_MODE_FULL_HIGH_PERF WifiLock;
 *  • a [NativeHeartbeatScheduler];
 *  • a [FallDetector];
 *  • a [GuardWatcherWebSocket] for incoming calls and pings.
 *
 * Lifecycle:
 *  START intent → startForeground(notification) → acquire locks → apply
 *  credentials → start websocket, heartbeat scheduler and fall detector.
 *  STOP intent  → tear down websocket, scheduler, detector + locks → clear
 *  stored credentials → stopForeground → stopSelf.
 */
class GuardWatcherService : Service() {
    /**
     * Both locks are made non-reference-counted in acquireLocks, so one release frees each however
     * many start commands arrived; null means not held and lets the next start recreate it.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var heartbeat: NativeHeartbeatScheduler? = null
    private var fall: FallDetector? = null
    private var webSocket: GuardWatcherWebSocket? = null
    /**
     * Last applied credential set. It is compared by value against each START intent's extras to
     * decide whether the websocket must reconnect, and the token refresher replaces it with a copy
     * holding the new access token.
     */
    private var credentials: WatcherCredentials? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "service onCreate")
        // The channel must exist before startForeground posts the notification on Android O and
        // later.
        ensureChannel(this)
        // Set here and cleared in onDestroy only if it still points at this object.
        activeInstance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        EventLog.info(TAG, "onStartCommand action=${intent?.action} hasExtras=${intent?.extras != null}")
        // A null intent from a sticky restart, or any action other than STOP, takes the start
        // branch.
        return when (intent?.action) {
            ACTION_STOP -> {
                shutdownWebSocket()
                stopHeartbeat()
                stopFallDetector()
                releaseLocks()
                ServiceWatchdog.cancel(this)
                ServiceHealthMonitor.dismiss(applicationContext)
                // The store is cleared after the workers are torn down. Once it is empty, a later
                // sticky restart finds no credentials and stays idle, and a token refresh returns
                // null.
                WatcherStore.clear(this)
                WatcherStatus.markServiceRunning(false)
                // Removes the notification before stopSelf; NOT_STICKY keeps the system from
                // restarting the service.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                START_NOT_STICKY
            }
            else -> {
                // Runs first because a service launched with startForegroundService must promote
                // itself promptly after the start.
                startInForeground()
                WatcherStatus.markServiceRunning(true)
                acquireLocks()
                // Credentials must be settled before the ensure calls, each of which returns early
                // while credentials is null.
                applyCredentialsFrom(intent)
                ensureWebSocket()
                ensureHeartbeat()
                ensureFallDetector()
                ServiceWatchdog.schedule(this)
                // START_STICKY lets the system recreate the service after process death with a
                // null intent, which applyCredentialsFrom answers from WatcherStore.
                START_STICKY
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Log.d(TAG, "service onDestroy")
        shutdownWebSocket()
        stopHeartbeat()
        stopFallDetector()
        releaseLocks()
        // Unlike STOP, this path does not clear the store, so a restarted service can reload the
        // same credentials.
        WatcherStatus.markServiceRunning(false)
        if (activeInstance === this) activeInstance = null
        super.onDestroy()
    }

    /** Sends a heartbeat on demand. Returns false if the scheduler is not running. */
    fun triggerHeartbeatNow(): Boolean {
        // Returns false without sending when no scheduler exists, for instance while the service
        // is idle without credentials.
        val h = heartbeat ?: return false
        h.sendNow()
        return true
    }

    /**
     * A detected fall arms the [FallNotifier]; cancel or expiry puts the detector
     * back into cooldown via FallDetector.cooldownAfterCancelOrTrigger().
     */
    private fun ensureFallDetector() {
        // Only one detector per service; repeated start commands keep the existing one.
        if (fall != null) return
        val app = applicationContext
        val detector = FallDetector(app) { graceMs ->
            FallNotifier.arm(app, graceMs) {
                // Reads the field when the callback fires, so after stopFallDetector has nulled it
                // a late cancel or expiry does nothing.
                fall?.cooldownAfterCancelOrTrigger()
            }
        }
        detector.start()
        fall = detector
    }

    private fun stopFallDetector() {
        fall?.stop()
        fall = null
    }

    /** Acquire PARTIAL_WAKE_LOCK + FULL_HIGH_PERF WifiLock once per service life. */
    private fun acquireLocks() {
        // One runCatching covers both locks, so if the wake lock throws, the Wi-Fi lock is not
        // tried in this call; the null checks let the next start command retry.
        runCatching {
            if (wakeLock == null) {
                val pm = getSystemService(POWER_SERVICE) as? PowerManager
                // acquire() is given no timeout, so the lock stays held until releaseLocks.
                wakeLock = pm?.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "galraria:watcher",
                ).also { it?.setReferenceCounted(false); it?.acquire() }
            }
            if (wifiLock == null) {
                val wm = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
                wifiLock = wm?.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "galraria:watcher_wifi",
                )?.also { it.setReferenceCounted(false); it.acquire() }
            }
        }.onFailure { Log.w(TAG, "acquireLocks failed: ${it.message}") }
    }

    private fun releaseLocks() {
        runCatching {
            wakeLock?.takeIf { it.isHeld }?.release()
            wifiLock?.takeIf { it.isHeld }?.release()
        }.onFailure { Log.w(TAG, "releaseLocks failed: ${it.message}") }
        // The fields are nulled even if release threw, so acquireLocks builds new locks next time.
        wakeLock = null
        wifiLock = null
    }

    private fun applyCredentialsFrom(intent: Intent?) {
        val access = intent?.getStringExtra(EXTRA_ACCESS_TOKEN)
        val refresh = intent?.getStringExtra(EXTRA_REFRESH_TOKEN)
        val ws = intent?.getStringExtra(EXTRA_WS_URL)
        val http = intent?.getStringExtra(EXTRA_HTTP_URL)
        val gid = intent?.getStringExtra(EXTRA_GUARD_ID)
        val vid = intent?.getStringExtra(EXTRA_VESSEL_ID)

        // Every field except the refresh token must be non-empty. An intent missing any of them,
        // such as one from plain start(context) or a null sticky intent, never overwrites
        // credentials already in memory.
        if (!access.isNullOrEmpty() && !ws.isNullOrEmpty() && !http.isNullOrEmpty() && !gid.isNullOrEmpty() && !vid.isNullOrEmpty()) {
            val fresh = WatcherCredentials(
                accessToken = access,
                refreshToken = refresh.orEmpty(),
                wsUrl = ws,
                httpUrl = http,
                guardId = gid,
                vesselId = vid,
            )
            // Compared by value: resending identical extras leaves the websocket connected. Any
            // changed field, for example a new vesselId, saves the set and drops the socket, so
            // ensureWebSocket reconnects with it later in onStartCommand.
            if (fresh != credentials) {
                credentials = fresh
                WatcherStore.save(this, fresh)
                EventLog.info(TAG, "credentials changed; reconnecting websocket")
                shutdownWebSocket()
                // Existing scheduler keeps running with the new credentials.
                heartbeat?.updateCredentials(fresh)
            }
            return
        }

        // The store is read only when nothing is held in memory, so an in-memory set wins over a
        // stored one.
        if (credentials == null) {
            credentials = WatcherStore.load(this)
            if (credentials == null) {
                Log.w(TAG, "no stored credentials; service idle")
                // An idle service has no work for the locks acquired in onStartCommand.
                releaseLocks()
                return
            }
            Log.d(TAG, "credentials loaded from prefs")
        }
    }

    private fun ensureHeartbeat() {
        val creds = credentials ?: return
        val existing = heartbeat
        // A live scheduler is kept and handed the current credentials, which may just have been
        // reloaded from the store.
        if (existing != null && existing.isAlive()) {
            existing.updateCredentials(creds)
            return
        }
        // A scheduler that reports not alive is still stopped and dropped before a new one is
        // built with a fresh refresher.
        if (existing != null) {
            EventLog.warn(TAG, "heartbeat dead, recreating")
            existing.stop()
            heartbeat = null
        }
        heartbeat = NativeHeartbeatScheduler(
            context = applicationContext,
            initialCredentials = creds,
            refresher = makeRefresher(),
        ).also { it.start() }
        Log.d(TAG, "heartbeat scheduler started")
    }

    /**
     * Each call builds a new refresher, so the scheduler and the websocket each hold their own;
     * both read and write the same WatcherStore entry.
     */
    private fun makeRefresher(): TokenRefresher {
        val ctx = applicationContext
        return object : TokenRefresher {
            override fun refresh(): String? {
                // Reads the store rather than the field, so it uses the last persisted refresh
                // token and yields null once STOP has cleared the store.
                val current = WatcherStore.load(ctx) ?: return null
                val fresh = GuardWatcherAuthRefresh.refresh(current.httpUrl, current.refreshToken) ?: return null
                WatcherStore.updateAccessToken(ctx, fresh)
                // Keeps the in-memory set in step with the store: only the access token changes
                // and the refresh token is reused.
                credentials = current.copy(accessToken = fresh)
                return fresh
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeat?.stop()
        heartbeat = null
    }

    /** Keeps the GuardWatcherWebSocket open for incoming calls, call updates and pings. */
    private fun ensureWebSocket() {
        val creds = credentials ?: return
        val existing = webSocket
        // A live socket is left alone even if it was opened with an older access token; credential
        // changes reach it through shutdownWebSocket in applyCredentialsFrom.
        if (existing != null && existing.isAlive()) return
        if (existing != null) {
            EventLog.warn(TAG, "websocket dead, recreating")
            existing.close()
            webSocket = null
        }
        // The callbacks handle, in order, an incoming call payload, a call update, an emergency
        // dismissal by id and an operator ping; connect() runs right after construction.
        webSocket = GuardWatcherWebSocket(
            creds.wsUrl,
            creds.accessToken,
            makeRefresher(),
            { payload -> IncomingCallNotifier.show(applicationContext, payload) },
            { callId, cancelled, operator ->
                if (cancelled) {
                    // A cancelled call becomes a missed-call notification, using "Operator" when
                    // no operator name came; otherwise the ringing notification is dismissed.
                    IncomingCallNotifier.showMissed(applicationContext, callId, operator ?: "Operator")
                } else {
                    IncomingCallNotifier.dismiss(applicationContext, callId)
                }
            },
            { emergencyId -> IncomingCallNotifier.dismiss(applicationContext, emergencyId) },
            { operator, pingId -> PingNotifier.show(applicationContext, operator, pingId) },
        ).apply { connect() }
    }

    private fun shutdownWebSocket() {
        webSocket?.close()
        webSocket = null
    }

    private fun startInForeground() {
        val notification = buildPersistentNotification(this)
        // On Android 14+ a LOCATION-type start can be blocked when launched from the
        // background; fall back to DATA_SYNC so the service still runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Below Android 14 the call without an explicit service type is used.
            startForeground(NOTIFICATION_ID, notification)
            return
        }
        try {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } catch (e: SecurityException) {
            EventLog.warn(TAG, "startForeground LOCATION blocked (background start without bg-location); falling back to DATA_SYNC: ${e.message}")
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        }
    }

    companion object {
        const val ACTION_START = "com.galraria.mobile.watcher.START"
        const val ACTION_STOP = "com.galraria.mobile.watcher.STOP"
        const val EXTRA_ACCESS_TOKEN = "guard_watcher_access_token"
        const val EXTRA_REFRESH_TOKEN = "guard_watcher_refresh_token"
        const val EXTRA_WS_URL = "guard_watcher_ws_url"
        const val EXTRA_HTTP_URL = "guard_watcher_http_url"
        const val EXTRA_GUARD_ID = "guard_watcher_guard_id"
        const val EXTRA_VESSEL_ID = "guard_watcher_vessel_id"

        const val CHANNEL_ID = "guard_watcher_channel"
        /**
         * Used by every startForeground call, so each start reposts the same persistent
         * notification.
         */
        const val NOTIFICATION_ID = 1001

        private const val TAG = "GuardWatcherSvc"

        /** Process-local handle to the live service. */
        @Volatile
        private var activeInstance: GuardWatcherService? = null

        /**
         * Returns false when no service instance is live in this process or it has no scheduler.
         */
        fun triggerHeartbeatNow(): Boolean =
            activeInstance?.triggerHeartbeatNow() ?: false

        fun start(
            context: Context,
            accessToken: String,
            refreshToken: String,
            wsUrl: String,
            httpUrl: String,
            guardId: String,
            vesselId: String,
        ) {
            val intent = Intent(context, GuardWatcherService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                putExtra(EXTRA_REFRESH_TOKEN, refreshToken)
                putExtra(EXTRA_WS_URL, wsUrl)
                putExtra(EXTRA_HTTP_URL, httpUrl)
                putExtra(EXTRA_GUARD_ID, guardId)
                putExtra(EXTRA_VESSEL_ID, vesselId)
            }
            launch(context, intent)
        }

        /**
         * Carries no extras, so the service runs with in-memory or stored credentials and stays
         * idle if there are none.
         */
        fun start(context: Context) {
            val intent = Intent(context, GuardWatcherService::class.java).apply { action = ACTION_START }
            launch(context, intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, GuardWatcherService::class.java).apply { action = ACTION_STOP }
            // Uses plain startService because the stop path never calls startForeground, so no
            // foreground-start promise is made.
            context.startService(intent)
        }

        private fun launch(context: Context, intent: Intent) {
            // From O on, the service is started as a foreground service, which startInForeground
            // then fulfils.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        internal fun ensureChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // An existing channel is left untouched, so the user's changes to its settings
            // survive.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            val channel = NotificationChannel(
                CHANNEL_ID,
                "GalraRia watcher",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Keeps GalraRia ready to receive incoming calls."
                setShowBadge(false)
            }
            nm.createNotificationChannel(channel)
        }

        private fun buildPersistentNotification(context: Context): Notification {
            val open = Intent(context, MainActivity::class.java).apply {
                // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a
                // new copy.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Request code 0 with UPDATE_CURRENT reuses one PendingIntent. A mutability flag is
            // required on Android 12 and later, and IMMUTABLE supplies it.
            val pi = PendingIntent.getActivity(
                context,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("GalraRia on duty")
                .setContentText("Sharing your location and listening for incoming calls and alerts.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(pi)
                .build()
        }
    }
}
