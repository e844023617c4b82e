package com.galraria.mobile.watcher

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Vibrator
import android.provider.Settings
import com.galraria.mobile.AppTestBase
import com.galraria.mobile.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsTest : AppTestBase() {
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

  private fun notification(id: String): Notification? = notifications.getNotification(id.hashCode())

  private fun ring(callId: String, callType: String = "voice"): Notification {
    backend.push("""{"type":"incoming_call","call_id":"$callId","caller_name":"Bridge","call_type":"$callType"}""")
    return await("ringing call") { notification(callId)?.takeIf { vibrator.isVibrating } }
  }

  @Before
  fun startWatcherWithItsSocket() {
    startWatcher()
  }

  @Test
  fun anIncomingCallRingsFullScreenAndACancelTurnsItIntoAMissedCall() {
    val call = ring("c1")
    assertEquals(Notification.CATEGORY_CALL, call.category)
    assertTrue(shadowOf(call.fullScreenIntent).savedIntent.getBooleanExtra("guard_watcher_ringing", false))
    assertArrayEquals(longArrayOf(0, 1_000, 1_000), vibrator.pattern)

    backend.push("""{"type":"call_update","call_id":"c1","status":"cancelled","operator_name":"Anna"}""")
    val missed = await("missed call") { notification("c1")?.takeIf { it.fullScreenIntent == null } }
    assertEquals("Missed call from Anna", missed.extras.getString(Notification.EXTRA_TEXT))
    assertFalse(vibrator.isVibrating)
  }

  @Test
  fun anAnsweredCallAResolvedEmergencyAndJsDismissRemoveTheCall() {
    ring("c2")
    backend.push("""{"type":"call_update","call_id":"c2","status":"answered"}""")
    await("answered call gone") { (notification("c2") == null && !vibrator.isVibrating).takeIf { it } }

    ring("e9", "emergency")
    await("emergency ring") { vibrator.pattern.takeIf { it.contentEquals(longArrayOf(0, 400, 200, 400, 200, 400, 600)) } }
    backend.push("""{"type":"emergency_resolved","emergency_id":"e9"}""")
    await("resolved emergency gone") { (notification("e9") == null && !vibrator.isVibrating).takeIf { it } }

    ring("c3")
    call { module.dismissIncomingCall("c3", it) }
    assertNull(notification("c3"))
  }

  @Test
  fun declineDismissesTheCallAndPostsItsEndWithTheStoredToken() {
    val call = ring("c4")
    assertEquals("Decline", call.actions[0].title)
    call.actions[0].actionIntent.send()
    idleMain()
    assertNull(notification("c4"))
    val end = backend.take("/api/v1/calls/c4/end")!!
    assertEquals(tokens.first, end.token)
    assertEquals("guard", end.body.getString("ended_by"))
    assertEquals(200, end.status)
  }

  @Test
  fun aPingTapAcksItAndAnEmptyPingIdSendsNothing() {
    backend.push("""{"type":"ping","ping_id":"p5","operator_name":"Anna"}""")
    val ping = await("ping notification") { notifications.getNotification("p5".hashCode()) }
    assertEquals("Ping from Anna", ping.extras.getString(Notification.EXTRA_TITLE))
    Robolectric.buildActivity(MainActivity::class.java, shadowOf(ping.contentIntent).savedIntent).setup()
    assertEquals("p5", backend.take("/api/v1/guard/ping-ack")!!.body.getString("ping_id"))

    Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("guard_watcher_ping_ack_id", "")).setup()
    assertNull(backend.take("/api/v1/guard/ping-ack", 500))
  }

  @Test
  fun mainActivityShowsOverTheLockScreenOnlyWhileRinging() {
    val ringing = shadowOf(ring("c6").fullScreenIntent).savedIntent
    val controller = Robolectric.buildActivity(MainActivity::class.java, ringing).setup()
    assertTrue(shadowOf(controller.get()).showWhenLocked)
    assertTrue(shadowOf(controller.get()).turnScreenOn)

    controller.newIntent(Intent(app, MainActivity::class.java))
    assertFalse(shadowOf(controller.get()).showWhenLocked)
    assertFalse(shadowOf(controller.get()).turnScreenOn)
  }

  @Test
  fun fullScreenIntentPermissionAndItsSettings() {
    val granted = app.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent()
    assertEquals(granted, call { module.canUseFullScreenIntent(it) }.value)

    assertEquals(true, call { module.openFullScreenIntentSettings(it) }.value)
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened.action)
    assertEquals("package:${app.packageName}", opened.dataString)
  }
}
