package com.galraria.mobile.watcher

import kotlin.collections.ArrayDeque

/**
 * The detector behind Quiet SOS: [QuietSos.PRESS_COUNT] Volume Down presses
 * inside [QuietSos.WINDOW_MS] is one SOS.
 *
 * A burst that reaches the threshold resets the detector, so one burst
 * fires only once.
 */
class QuietSosDetector {
  private val presses = ArrayDeque<Long>()

  /**
   * Record a Volume Down press now. Returns true only on the press that
   * completes a burst; presses older than the window are dropped first.
   */
  @Synchronized
  fun registerPress(): Boolean {
    val nowMs = System.currentTimeMillis()
    while (presses.isNotEmpty() && nowMs - presses.first() > QuietSos.WINDOW_MS) {
      presses.removeFirst()
    }
    presses.addLast(nowMs)
    if (presses.size < QuietSos.PRESS_COUNT) return false
    presses.clear()
    return true
  }

  /** Drop any partial burst. */
  @Synchronized
  fun reset() {
    presses.clear()
  }
}
