package com.galraria.mobile.watcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives the [ServiceWatchdog] tick. On every fire it:
 *
 *  1. Re-starts [GuardWatcherService] via [GuardWatcherService.start].
 *  2. Runs [ServiceHealthMonitor.check] and (re)posts the heads-up
 *     health notification. The monitor cancels it when no fixable issue
 *     remains.
 *  3. Re-arms the next tick.
 */
class ServiceWatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Application context is used because the receiver's own context is only meant for the
        // duration of onReceive.
        val app = context.applicationContext
        Log.d(TAG, "watchdog tick action=${intent.action}")

        // Each step is isolated, so a failed service start never stops the health check or the
        // re-arm that keeps ticks recurring.
        runCatching { GuardWatcherService.start(app) }
            .onFailure { Log.w(TAG, "service resurrect failed: ${it.message}") }

        runCatching {
            val issues = ServiceHealthMonitor.check(app)
            ServiceHealthMonitor.report(app, issues)
        }.onFailure { Log.w(TAG, "health check failed: ${it.message}") }

        // Re-arm the next tick.
        ServiceWatchdog.schedule(app)
    }

    companion object {
        private const val TAG = "GuardWatchdogRx"
    }
}
