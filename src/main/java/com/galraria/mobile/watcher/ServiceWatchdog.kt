package com.galraria.mobile.watcher

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * One-shot [AlarmManager] alarm, about a minute ahead, that wakes
 * [ServiceWatchdogReceiver]; the receiver restarts the watcher service,
 * runs the health check and calls [schedule] again, so the alarm keeps
 * recurring.
 *
 * Re-scheduling replaces the pending alarm, since the same PendingIntent
 * (request code and action) is used every time.
 */
object ServiceWatchdog {

    private const val TAG = "GuardWatchdog"

    /** Action of the watchdog tick broadcast. */
    const val ACTION_WATCHDOG = "com.galraria.mobile.watcher.WATCHDOG"

    /**
     * Request code and action must stay the same on every call; schedule then replaces the pending
     * alarm, and cancel can match it.
     */
    private const val ALARM_REQUEST_CODE = 9001

    /** Delay until the next tick. */
    private const val INTERVAL_MS = 60_000L

    /** Re-arms the alarm. Call from any place that may have just cleared it. */
    fun schedule(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: return
        val pi = pendingIntent(context)
        // Wall-clock trigger, e.g. now + 60,000 ms. A change of the device clock moves when it
        // fires.
        val triggerAt = System.currentTimeMillis() + INTERVAL_MS
        // While-idle alarms are inexact and rate-limited by the system, so a tick can arrive well
        // after 60 s.
        runCatching {
            // `setAndAllowWhileIdle` lets the alarm fire during Doze.
            alarm.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pi,
            )
        }.onFailure { Log.w(TAG, "schedule failed: ${it.message}") }
    }

    /** Cancels any pending watchdog alarm. */
    fun cancel(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: return
        runCatching { alarm.cancel(pendingIntent(context)) }
            .onFailure { Log.w(TAG, "cancel failed: ${it.message}") }
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, ServiceWatchdogReceiver::class.java).apply {
            action = ACTION_WATCHDOG
        }
        return PendingIntent.getBroadcast(
            context,
            ALARM_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
