package com.galraria.mobile.watcher

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.galraria.mobile.R

/**
 * Inspects four conditions that suppress the watcher's ability to work
 * in the background. When any fixable one is off, a separate heads-up
 * notification on a high-importance channel is posted that the user can
 * tap to fix it.
 *
 *  - [Issue.LOCATION_FOREGROUND]   neither fine nor coarse location granted.
 *  - [Issue.LOCATION_BACKGROUND]   `ACCESS_BACKGROUND_LOCATION` not
 *    granted (API 29+).
 *  - [Issue.BATTERY_OPTIMIZATION]  app is not exempt from battery
 *    optimization.
 *  - [Issue.NETWORK]               no validated internet connection.
 *
 * Detection is cheap and side-effect-free.
 */
object ServiceHealthMonitor {

    private const val TAG = "GuardHealth"
    /**
     * A channel's importance is fixed once created, and ensureChannel skips an existing one, so a
     * new importance needs a new ID.
     */
    private const val CHANNEL_ID = "guard_health_channel_v1"
    /**
     * Fixed ID: each report replaces the same notification, and dismiss cancels it.
     */
    private const val NOTIFICATION_ID = 1500

    /** Issue categories the monitor knows how to describe to the guard. */
    enum class Issue {
        LOCATION_FOREGROUND,
        LOCATION_BACKGROUND,
        BATTERY_OPTIMIZATION,
        NETWORK,
    }

    /** Returns the problems that should be surfaced to the guard, in priority order. */
    fun check(context: Context): List<Issue> = buildList {
        // Background location is only checked when foreground access is granted, so the list holds
        // at most one location issue.
        if (!hasForegroundLocation(context)) {
            add(Issue.LOCATION_FOREGROUND)
        } else if (!hasBackgroundLocation(context)) {
            add(Issue.LOCATION_BACKGROUND)
        }
        if (!isIgnoringBatteryOptimizations(context)) {
            add(Issue.BATTERY_OPTIMIZATION)
        }
        if (!hasNetwork(context)) {
            add(Issue.NETWORK)
        }
    }

    /**
     * Posts (or dismisses) the heads-up health notification based on
     * [issues]. Calling this with no fixable issue cancels any prior
     * notification, so the monitor is safe to use as a periodic
     * re-check.
     */
    fun report(context: Context, issues: List<Issue>) {
        // Network loss is not surfaced here; the heads-up is only for
        // problems the guard can fix in Settings.
        val fixable = issues.firstOrNull { it != Issue.NETWORK }
        // Empty list, or NETWORK as the only issue: any earlier heads-up is removed.
        if (fixable == null) {
            dismiss(context)
            return
        }
        ensureChannel(context)
        val (title, text) = describe(fixable)
        val tap = settingsIntent(context, fixable)
        // Ongoing, so the user cannot swipe it away while the issue persists. Only-alert-once lets
        // the watchdog repost each tick and update it silently.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setContentIntent(tap)
            .build()
        // A denied post is logged and not thrown, so the watchdog tick carries on.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "health notify denied: ${e.message}")
        }
    }

    /** Clears the health notification. */
    fun dismiss(context: Context) {
        runCatching {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        }
    }

    // ── Detection ─────────────────────────────────────────────────────

    private fun hasForegroundLocation(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        return fine == PackageManager.PERMISSION_GRANTED ||
            coarse == PackageManager.PERMISSION_GRANTED
    }

    private fun hasBackgroundLocation(context: Context): Boolean {
        // Below API 29 there is no separate background permission; foreground access covers it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // No PowerManager: treated as exempt, so no heads-up is shown.
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return true
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    private fun hasNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        // No active network, or no capabilities for it, counts as offline.
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        // VALIDATED needs the system's connectivity check to have passed, so a connected network
        // behind a captive portal counts as offline.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // ── Content + deep link ───────────────────────────────────────────

    private fun describe(issue: Issue): Pair<String, String> = when (issue) {
        Issue.LOCATION_FOREGROUND ->
            "GalraRia needs location permission" to
                "Without location access GalraRia cannot share your position. Tap to fix."
        Issue.LOCATION_BACKGROUND ->
            "Background location needed" to
                "Set location to \"Allow all the time\" so emergencies and tracking work when the screen is off."
        Issue.BATTERY_OPTIMIZATION ->
            "Battery optimization is restricting GalraRia" to
                "Android will kill GalraRia in the background. Tap to disable battery optimization."
        Issue.NETWORK ->
            "GalraRia has no network" to
                "Connect to Wi-Fi or cellular so emergencies can reach the operator."
    }

    /**
     * Builds the deep-link PendingIntent the heads-up notification fires
     * when tapped. Each [Issue] targets the matching Settings screen.
     */
    private fun settingsIntent(context: Context, issue: Issue): PendingIntent {
        val intent: Intent = when (issue) {
            Issue.LOCATION_FOREGROUND,
            Issue.LOCATION_BACKGROUND ->
                appDetailsIntent(context)
            Issue.BATTERY_OPTIMIZATION ->
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
            Issue.NETWORK ->
                Intent(Settings.ACTION_WIRELESS_SETTINGS)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code is the issue ordinal, so each issue gets its own PendingIntent. Reordering
        // Issue changes these codes.
        return PendingIntent.getActivity(
            context,
            issue.ordinal,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun appDetailsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
        }

    private fun ensureChannel(context: Context) {
        // Channels exist only on API 26+; older versions rely on setPriority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left unchanged, keeping any settings the user changed.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "GalraRia health",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Tells the guard when the OS has disabled critical features."
            setShowBadge(true)
            enableLights(true)
        }
        mgr.createNotificationChannel(channel)
    }
}
