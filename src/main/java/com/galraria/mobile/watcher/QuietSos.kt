package com.galraria.mobile.watcher

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.galraria.mobile.R

/**
 * Quiet SOS: [PRESS_COUNT] fast Volume Down presses within [WINDOW_MS] send an
 * SOS through the native path, without opening the app.
 */
object QuietSos {
  private const val ENABLED_NOTIFICATION_ID = 1950
  const val PRESS_COUNT = 5
  const val WINDOW_MS = 3_000L

  /**
   * Fire the Quiet SOS: the native POST, haptic confirmation and a short
   * toast on the main thread.
   */
  fun fire(context: Context, reason: String) {
    val appContext = context.applicationContext
    NativeSos.sendAsync(appContext, reason)
    SosFeedback.confirm(appContext)
    Handler(Looper.getMainLooper()).post {
      Toast.makeText(appContext, "Quiet SOS sent", Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Enables the accessibility service through secure settings when
   * WRITE_SECURE_SETTINGS is granted. No-op if already enabled or the
   * permission is missing; never throws.
   */
  fun tryAutoEnable(context: Context) {
    try {
      if (GuardSosAccessibilityService.isEnabled(context)) return
      val granted =
        context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
          PackageManager.PERMISSION_GRANTED
      if (!granted) return

      val selfFlat = ComponentName(context, GuardSosAccessibilityService::class.java)
        .flattenToString()
      val resolver = context.contentResolver
      val current = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
      val entries = current.split(*charArrayOf()).filter { it.isNotEmpty() && !it.equals(selfFlat, ignoreCase = true) }
      val updated = (entries + selfFlat).joinToString(":")
      Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, updated)
      Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
      EventLog.warn("GuardQuietSos", "quiet SOS accessibility service auto-enabled")
      notifyEnabled(context)
    } catch (e: Throwable) {
      EventLog.error("GuardQuietSos", "quiet SOS auto-enable failed", e)
    }
  }

  /**
   * Tells the user that Quiet SOS was turned on. Posted only on the
   * auto-enable path.
   */
  private fun notifyEnabled(context: Context) {
    try {
      GuardWatcherService.ensureChannel(context)
      val notification = NotificationCompat.Builder(context, GuardWatcherService.CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("Quiet SOS enabled")
        .setContentText("Five fast Volume Down presses will silently send an SOS.")
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setAutoCancel(true)
        .build()
      NotificationManagerCompat.from(context)
        .notify(ENABLED_NOTIFICATION_ID, notification)
    } catch (e: Throwable) {
      EventLog.warn("GuardQuietSos", "quiet SOS enabled notification failed", e)
    }
  }
}
