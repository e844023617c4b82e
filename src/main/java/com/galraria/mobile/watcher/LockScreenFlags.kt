package com.galraria.mobile.watcher

import android.app.Activity
import android.os.Build
import android.view.WindowManager

/**
 * Lets the ringing activity show above the keyguard and turn the screen on,
 * and clears that again once ringing stops.
 *
 * API 27+ uses Activity.setShowWhenLocked / setTurnScreenOn; older releases
 * use the equivalent WindowManager flags.
 */
object LockScreenFlags {
  fun apply(activity: Activity, ringing: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(ringing)
      activity.setTurnScreenOn(ringing)
      return
    }
    @Suppress("DEPRECATION")
    if (ringing) {
      activity.window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    } else {
      activity.window.clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
  }
}
