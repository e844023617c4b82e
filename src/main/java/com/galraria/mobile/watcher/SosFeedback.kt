package com.galraria.mobile.watcher

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Haptic feedback for the SOS paths.
 */
object SosFeedback {
  /** 0 delay, buzz 400. */
  private val CONFIRM_PATTERN = longArrayOf(0L, 400L)

  /** 0 delay, then three 150 ms buzzes 100 ms apart. */
  private val FAILURE_PATTERN = longArrayOf(0L, 150L, 100L, 150L, 100L, 150L)

  /** Confirmation buzz after an SOS was triggered. */
  fun confirm(context: Context) = vibrate(context, CONFIRM_PATTERN)

  /** Failure pattern. */
  fun failure(context: Context) = vibrate(context, FAILURE_PATTERN)

  private fun vibrate(context: Context, pattern: LongArray) {
    try {
      val vibrator =
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
      } else {
        // Pre-O waveform call.
        @Suppress("DEPRECATION")
        vibrator.vibrate(pattern, -1)
      }
    } catch (e: Throwable) {
      // Feedback is best-effort; never propagate.
    }
  }
}
