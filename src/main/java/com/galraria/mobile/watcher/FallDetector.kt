package com.galraria.mobile.watcher

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import kotlin.math.sqrt

/**
 * Detects a fall event from accelerometer data — a free-fall (low g)
 * reading followed, between [FREE_FALL_MIN_DURATION_MS] and [MAX_GAP_MS]
 * later, by a high-g impact. Both a free-fall reading AND a subsequent
 * impact spike are required.
 *
 * On trigger we invoke [onFallConfirmed] with [GRACE_PERIOD_MS] and cool
 * down for [COOLDOWN_MS].
 */
class FallDetector(
  private val context: Context,
  private val onFallConfirmed: (graceMs: Long) -> Unit,
) : SensorEventListener {

  private val sensorManager: SensorManager? =
    context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
  private val accelerometer: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
  private var running = false
  private var thread: HandlerThread? = null
  /**
   * Sensor callbacks, and therefore onFallConfirmed, run on this handler thread rather than the
   * main thread.
   */
  private var handler: Handler? = null

  @Volatile private var lastFreeFallAtMs: Long = 0L
  @Volatile private var coolingDownUntilMs: Long = 0L

  fun start() {
    if (running) return
    val sensor = accelerometer
    if (sensor == null) {
      EventLog.warn(TAG, "no accelerometer; fall detection disabled")
      return
    }
    running = true
    // A new thread each start, since stop() quits the last one.
    val thread = HandlerThread("galraria-fall").apply { start() }
    this.thread = thread
    handler = Handler(thread.looper)
    sensorManager?.registerListener(this, sensor, SAMPLING_PERIOD_US, handler)
    EventLog.info(TAG, "fall detector started")
  }

  fun stop() {
    if (!running) return
    running = false
    runCatching { sensorManager?.unregisterListener(this) }
      .onFailure { EventLog.warn(TAG, "unregister sensor failed", it) }
    thread?.quitSafely()
  }

  /** Start the cooldown after a cancel or trigger so the detector doesn't immediately re-fire. */
  fun cooldownAfterCancelOrTrigger() {
    // This is called from outside the sensor thread, which is why coolingDownUntilMs is @Volatile.
    coolingDownUntilMs = System.currentTimeMillis() + COOLDOWN_MS
  }

  override fun onSensorChanged(event: SensorEvent) {
    if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
    val now = System.currentTimeMillis()
    // During cooldown, every reading is dropped, including low-g ones, so no free-fall can be
    // stamped.
    if (now < coolingDownUntilMs) return

    val ax = event.values[0]
    val ay = event.values[1]
    val az = event.values[2]
    // The magnitude includes gravity. At rest it is about 9.8 m/s², and in free fall it approaches
    // 0.
    val g = sqrt((ax * ax + ay * ay + az * az).toDouble())

    if (g < FREE_FALL_THRESHOLD) {
      // Only the first low reading is stamped, so the gap is measured from the onset of free fall.
      if (lastFreeFallAtMs == 0L) lastFreeFallAtMs = now
      return
    }

    if (lastFreeFallAtMs != 0L) {
      val gap = now - lastFreeFallAtMs
      // Example: free fall starting at t=0 followed by a 31 m/s² reading at 600 ms fires. Moderate
      // readings inside the window leave the stamp in place so a later impact can still match.
      if (gap in FREE_FALL_MIN_DURATION_MS..MAX_GAP_MS && g > IMPACT_THRESHOLD) {
        // Confirmed fall pattern.
        EventLog.warn(TAG, "fall confirmed: freeFall=${gap}ms impact=${"%.1f".format(g)}m/s^2")
        lastFreeFallAtMs = 0L
        coolingDownUntilMs = now + COOLDOWN_MS
        // Cooldown is already set before the callback, so a callback that throws cannot cause an
        // immediate re-fire.
        runCatching { onFallConfirmed(GRACE_PERIOD_MS) }
          .onFailure { EventLog.error(TAG, "fall callback threw", it) }
      } else if (gap > MAX_GAP_MS) {
        // Stale free-fall with no impact.
        lastFreeFallAtMs = 0L
      }
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

  companion object {
    private const val TAG = "GuardFallDetector"
    // ~0.4 g.
    private const val FREE_FALL_THRESHOLD = 4.0
    // Impact spike: > 3 g (≈ 30 m/s²).
    private const val IMPACT_THRESHOLD = 30.0
    private const val FREE_FALL_MIN_DURATION_MS = 200L
    private const val MAX_GAP_MS = 1500L
    private const val COOLDOWN_MS = 60_000L
    /**
     * 20,000 µs gives a reading about every 20 ms.
     */
    private const val SAMPLING_PERIOD_US = 20_000 // ~50Hz

    const val GRACE_PERIOD_MS: Long = 30_000L
  }
}
