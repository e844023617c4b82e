package com.galraria.mobile.watcher

import android.app.Notification
import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Vibrator
import android.provider.Settings
import android.view.KeyEvent
import com.galraria.mobile.AppTestBase
import com.galraria.mobile.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SosTest : AppTestBase() {
  private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
  private val volumeDown get() = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)

  private fun sos(timeoutMs: Long = 10_000) = backend.take(SOS, timeoutMs)?.body?.getString("source")

  @Before
  fun startWatcherWithAnAccelerometer() {
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    startWatcher()
  }

  @Test
  fun fiveVolumeDownPressesWithinThreeSecondsInTheAppSendOneSos() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    repeat(4) { activity.dispatchKeyEvent(volumeDown) }
    assertNull(sos(300))
    activity.dispatchKeyEvent(volumeDown)
    assertEquals("quiet:volume", sos())

    repeat(5) {
      activity.dispatchKeyEvent(volumeDown)
      Thread.sleep(800)
    }
    assertNull(sos(300))
  }

  @Test
  fun theBoundAccessibilityServiceOwnsThePressesWithTheScreenLocked() {
    assertEquals(false, call { module.isQuietSosA11yEnabled(it) }.value)
    val controller = Robolectric.buildService(GuardSosAccessibilityService::class.java).create()
    val service = controller.get()
    callback(service, "onServiceConnected")
    assertEquals(true, call { module.isQuietSosA11yEnabled(it) }.value)

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    repeat(5) { activity.dispatchKeyEvent(volumeDown) }
    assertNull(sos(300))
    repeat(5) { callback(service, "onKeyEvent", volumeDown) }
    assertEquals("quiet:volume:locked", sos())

    controller.unbind().destroy()
    assertEquals(false, call { module.isQuietSosA11yEnabled(it) }.value)
    Settings.Secure.putString(
      app.contentResolver,
      Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
      "other/.Service:${app.packageName}/${GuardSosAccessibilityService::class.java.name}",
    )
    assertEquals(true, call { module.isQuietSosA11yEnabled(it) }.value)

    assertEquals(true, call { module.openAccessibilitySettings(it) }.value)
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun aFallCountsDownToAnAutomaticSos() {
    val notice = fall()
    assertNull(sos(300))
    ShadowSystemClock.advanceBy(Duration.ofMillis(FallDetector.GRACE_PERIOD_MS))
    assertEquals("fall:auto", sos())
    await("fall notice gone") { (notifications().getNotification(FALL_ID) == null).takeIf { it } }
    assertEquals("Possible fall detected", notice.extras.getString(Notification.EXTRA_TITLE))
  }

  @Test
  fun theFallNoticeCancelActionSendsNothing() {
    val cancel = fall().actions[0]
    assertEquals("Cancel", cancel.title)
    cancel.actionIntent.send()
    idleMain()
    assertNull(notifications().getNotification(FALL_ID))
    ShadowSystemClock.advanceBy(Duration.ofMillis(FallDetector.GRACE_PERIOD_MS))
    assertNull(sos(500))
  }

  @Test
  fun theFallNoticeConfirmActionSendsTheSosAtOnce() {
    val confirm = fall().actions[1]
    assertEquals("Send SOS", confirm.title)
    confirm.actionIntent.send()
    idleMain()
    assertEquals("fall:manual", sos())
    assertNull(notifications().getNotification(FALL_ID))
  }

  @Test
  fun theFailureFeedbackBuzzes() {
    SosFeedback.failure(app)
    assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
  }

  private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))

  /** Free fall, then an impact 300 ms later, on the accelerometer the running watcher listens to. */
  private fun fall(): Notification {
    val accelerometer = app.getSystemService(SensorManager::class.java)!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0.5f, 1f)).build())
    Thread.sleep(300)
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 12f, 38f)).build())
    return await("fall notice") { notifications().getNotification(FALL_ID) }
  }

  /** The system's calls into the accessibility service, which are protected. */
  private fun callback(service: GuardSosAccessibilityService, name: String, vararg args: Any): Any? {
    val method = service.javaClass.declaredMethods.first { it.name == name }
    method.isAccessible = true
    return method.invoke(service, *args)
  }

  companion object {
    const val SOS = "/api/v1/guard/sos"
    const val FALL_ID = 1900
  }
}
