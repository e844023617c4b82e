package com.galraria.mobile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.galraria.mobile.watcher.GuardSosAccessibilityService
import com.galraria.mobile.watcher.NativePingAck
import com.galraria.mobile.watcher.NativeSos
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  // Quiet SOS — five rapid Volume Down presses from the foreground app.
  // While GuardSosAccessibilityService is bound, it owns this lane and we
  // stay silent here so a single press doesn't get double-counted.
  private val quietSosPresses = ArrayDeque<Long>()

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    if (
      keyCode == KeyEvent.KEYCODE_VOLUME_DOWN &&
      event != null &&
      event.repeatCount == 0 &&
      !GuardSosAccessibilityService.isBound()
    ) {
      val now = System.currentTimeMillis()
      // This evicts presses older than the window, measured back from this press. For example,
      // with presses at 0, 1000 and 3500 ms, the 0 press is dropped at 3500 (3500 > 3000), leaving
      // two.
      while (quietSosPresses.isNotEmpty() && now - quietSosPresses.first() > QUIET_SOS_WINDOW_MS) {
        quietSosPresses.removeFirst()
      }
      quietSosPresses.addLast(now)
      if (quietSosPresses.size >= QUIET_SOS_PRESS_COUNT) {
        // The deque is cleared before sending so that a sixth press starts a fresh count instead
        // of firing again straight away.
        quietSosPresses.clear()
        NativeSos.sendAsync(applicationContext, "quiet:volume")
        Toast.makeText(this, "Quiet SOS sent", Toast.LENGTH_SHORT).show()
        // Only the triggering press is consumed. The earlier presses still reach super and adjust
        // volume as usual.
        return true
      }
    }
    return super.onKeyDown(keyCode, event)
  }

  companion object {
    private const val QUIET_SOS_PRESS_COUNT = 5
    private const val QUIET_SOS_WINDOW_MS = 3_000L
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set our app theme before the activity is created
    setTheme(R.style.AppTheme)
    // Passes null instead of savedInstanceState, so no saved instance state is handed to the
    // superclass on recreation.
    super.onCreate(null)
    applyLockScreenFlags(intent)
    maybeAckPing(intent)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Re-apply the "show over lock screen + turn the screen on" mode
    // whenever the new intent says we were ringing.
    setIntent(intent)
    applyLockScreenFlags(intent)
    maybeAckPing(intent)
  }

  /**
   * When the activity intent carries a ping request id, acknowledge it
   * through [NativePingAck].
   */
  private fun maybeAckPing(intent: Intent?) {
    if (intent == null) return
    val pingId = intent.getStringExtra("guard_watcher_ping_ack_id") ?: return
    // An empty id is treated the same as a missing one, and nothing is sent.
    if (pingId.isEmpty()) return
    // Clear the extra first so rotation / recreation doesn't re-ACK.
    intent.removeExtra("guard_watcher_ping_ack_id")
    NativePingAck.sendAsync(applicationContext, pingId)
  }

  private fun applyLockScreenFlags(intent: Intent?) {
    // A null intent or a missing extra yields false, which turns the lock-screen mode off again.
    val showOverLock = intent?.getBooleanExtra("guard_watcher_ringing", false) == true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(showOverLock)
      setTurnScreenOn(showOverLock)
    } else {
      // Legacy pre-O_MR1 path. WindowManager flags are deprecated but
      // still supported on API <27 builds where the Activity methods
      // don't exist.
      @Suppress("DEPRECATION")
      if (showOverLock) {
        window.addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
      } else {
        window.clearFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
      }
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    */
  override fun invokeDefaultOnBackPressed() {
      // On R and below, a root activity is moved to the back instead of finished. moveTaskToBack
      // returns false for a non-root activity, which then falls through to a normal finish.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S
      // because it's doing more than [Activity.moveTaskToBack] in fact.
      super.invokeDefaultOnBackPressed()
  }
}
