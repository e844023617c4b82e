/*
 * Shows an ongoing alarm notification for a suspected fall and schedules an automatic SOS on a
 * dedicated background looper after a grace period. arm creates the channel, posts the
 * notification, tears down any earlier countdown and posts one delayed trigger. cancel and confirm
 * are the paths behind the notification's broadcast actions aimed at FallActionReceiver, and each
 * removes the pending trigger before acting. The trigger reference and the resolution callback are
 * shared state. Every exit path (auto trigger, cancel, confirm) dismisses the notification and
 * runs the stored callback, which is cleared on first use.
 */
package com.galraria.mobile.watcher

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.galraria.mobile.MainActivity
import com.galraria.mobile.R

/**
 * Posts a high-priority notification when a fall is detected and runs a
 * background countdown. If the countdown elapses without the user
 * cancelling, an SOS fires automatically. Otherwise the user's tap on the
 * cancel action cancels all pending work, and the confirm action sends the
 * SOS right away.
 *
 * The countdown runs on its own [HandlerThread] looper rather than the
 * Android main thread.
 */
object FallNotifier {
    private const val TAG = "GuardFallNotifier"
    /**
     * ensureChannel never touches a channel that already exists, so changing the channel settings
     * below only affects installs where this id has not been created yet.
     */
    private const val CHANNEL_ID = "guard_fall_channel_v1"
    /**
     * One id serves notify, cancel and the content PendingIntent request code, so a new arm
     * replaces the previous notification instead of stacking a second one.
     */
    private const val NOTIFICATION_ID = 1900

    /**
     * Actions set on the two broadcast PendingIntents built in post.
     */
    const val ACTION_CANCEL = "com.galraria.mobile.watcher.FALL_CANCEL"
    const val ACTION_CONFIRM_SOS = "com.galraria.mobile.watcher.FALL_CONFIRM_SOS"

    /**
     * A single thread is started when the object initializes and is never quit here, so every
     * countdown in the process runs on its looper.
     */
    private val thread = HandlerThread("galraria-fall-countdown").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Non-null only while a countdown is pending; the trigger treats null as proof that cancel,
     * confirm or a re-arm got there first.
     */
    private var triggerRunnable: Runnable? = null
    /**
     * Callback for the current arm, consumed once by invokeAfterAction.
     */
    private var afterAction: (() -> Unit)? = null

    /**
     * The notification is posted before the old countdown is removed, so it already shows the new
     * grace period; re-arming replaces any earlier onResolved without running it.
     */
    fun arm(context: Context, gracePeriodMs: Long, onResolved: () -> Unit = {}) {
        val app = context.applicationContext
        ensureChannel(app)
        post(app, gracePeriodMs)
        cancelExisting()
        afterAction = onResolved
        val runnable =
            Runnable {
                // A cancel or confirm that got here first has cleared the trigger.
                synchronized(FallNotifier) { if (triggerRunnable == null) return@Runnable; triggerRunnable = null }
                EventLog.warn(TAG, "grace expired — auto-triggering SOS")
                NativeSos.sendAsync(app, "fall:auto")
                dismiss(app)
                invokeAfterAction()
            }
        // Set before posting, so the runnable finds itself armed.
        triggerRunnable = runnable
        // The delay counts from this call on the countdown looper; 30000 fires about 30 s later
        // unless removed first.
        handler.postDelayed(runnable, gracePeriodMs)
    }

    /**
     * Stops the countdown without sending anything, then dismisses and resolves.
     */
    fun cancel(context: Context) {
        EventLog.info(TAG, "fall cancelled by user")
        cancelExisting()
        dismiss(context.applicationContext)
        invokeAfterAction()
    }

    /**
     * The pending trigger is removed first so a countdown that has not started running cannot also
     * send an automatic SOS after this manual one.
     */
    fun confirm(context: Context) {
        EventLog.warn(TAG, "fall confirmed by user — sending SOS now")
        cancelExisting()
        NativeSos.sendAsync(context.applicationContext, "fall:manual")
        dismiss(context.applicationContext)
        invokeAfterAction()
    }

    @Synchronized
    private fun invokeAfterAction() {
        // Reading and nulling under the lock makes the callback one-shot; a later path for the
        // same arm finds null, and the callback itself runs while the object's lock is held.
        val cb = afterAction
        afterAction = null
        cb?.invoke()
    }

    @Synchronized
    private fun cancelExisting() {
        // removeCallbacks only stops a trigger that has not started; one already running relies on
        // finding triggerRunnable null.
        triggerRunnable?.let { handler.removeCallbacks(it) }
        triggerRunnable = null
    }

    private fun dismiss(context: Context) {
        try {
            // Failures are ignored so cancel, confirm and the trigger still reach the callback.
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        } catch (t: Throwable) {
            // best-effort
        }
    }

    private fun post(context: Context, gracePeriodMs: Long) {
        val launch =
            Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required when starting an activity from the application context;
                // SINGLE_TOP reuses the activity if it is already on top.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
        // The same PendingIntent is used as the tap target and as the full-screen intent, which
        // can launch the activity directly on a locked device.
        val contentPi =
            PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val cancelPi = broadcastPi(context, ACTION_CANCEL, requestCode = 1)
        val sosPi = broadcastPi(context, ACTION_CONFIRM_SOS, requestCode = 2)

        // Truncating division: 2500 ms shows as 2s, and anything under 1000 ms shows 0s.
        val seconds = gracePeriodMs / 1000
        val body = "We will alert the operator in ${seconds}s unless you cancel."

        // PRIORITY_MAX and CATEGORY_ALARM matter on pre-O devices without channels; ongoing with
        // auto-cancel off keeps it from being swiped away or removed by a tap, so it stays until
        // dismiss runs.
        val builder =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Possible fall detected")
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(contentPi)
                .setFullScreenIntent(contentPi, true)
                .addAction(R.mipmap.ic_launcher, "Cancel", cancelPi)
                .addAction(R.mipmap.ic_launcher, "Send SOS", sosPi)

        // Without notification permission this throws SecurityException; arm still schedules the
        // countdown, so an SOS can fire with no visible notification.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
        } catch (err: SecurityException) {
            EventLog.warn(TAG, "fall notify denied: ${err.message}")
        }
    }

    /**
     * Explicit intents to FallActionReceiver, with distinct actions and request codes so the two
     * PendingIntents never match each other; FLAG_IMMUTABLE prevents holders from changing them.
     */
    private fun broadcastPi(context: Context, action: String, requestCode: Int): PendingIntent {
        val intent =
            Intent(context, FallActionReceiver::class.java).apply {
                this.action = action
            }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26; older versions rely on the builder's
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The app cannot raise an existing channel's importance after creation, so an existing one
        // is simply kept.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel =
            NotificationChannel(
                    CHANNEL_ID,
                    "Fall detection",
                    NotificationManager.IMPORTANCE_HIGH,
                )
                .apply {
                    description = "Confirms a detected fall before sending an SOS."
                    enableVibration(true)
                    enableLights(true)
                    lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                }
        manager.createNotificationChannel(channel)
    }
}
