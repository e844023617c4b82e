package com.galraria.mobile.watcher

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.PowerManager
import com.galraria.mobile.AppTestBase
import com.galraria.mobile.host.ServiceHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class WatcherTest : AppTestBase() {
  /**
   * Parses the string that getDebugStatus resolves with; each call is a fresh snapshot, so the
   * awaits below poll it.
   */
  private fun status() = JSONObject(call { module.getDebugStatus(it) }.value as String)

  @Test
  fun startWithAnEmptyRequiredArgumentRejectsAndStartsNothing() {
    val outcome = call { module.start(tokens.first, "", backend.wsUrl, backend.httpUrl, GUARD, "", it) }
    assertEquals("guard_watcher_start_failed", outcome.code)
    // An empty required argument must leave no recorded service start and no saved credentials.
    assertNull(shadowOf(app).nextStartedService)
    assertNull(WatcherStore.load(app))
  }

  @Test
  fun startSendsHeartbeatsWithLocationAndBatteryAndStopTearsDown() {
    // Fakes a GPS fix and a battery capacity of 64 so the heartbeat body has known values to
    // check.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locations.setLastKnownLocation(
      LocationManager.GPS_PROVIDER,
      Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.91; longitude = 10.75; time = 1 },
    )
    shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)

    // A null code means the start resolved rather than rejected.
    assertNull(startWatcher().code)
    val sent = backend.take(HEARTBEAT)!!
    assertEquals(tokens.first, sent.token)
    assertEquals(GUARD, sent.body.getString("guard_id"))
    assertEquals(VESSEL, sent.body.getString("vessel_id"))
    // UTC timestamp with milliseconds, in the shape yyyy-MM-ddTHH:mm:ss.SSSZ.
    assertTrue(sent.body.getString("timestamp").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
    assertEquals(59.91, sent.body.getJSONObject("gps_location").getDouble("latitude"), 1e-9)
    assertEquals(10.75, sent.body.getJSONObject("gps_location").getDouble("longitude"), 1e-9)
    assertEquals(64, sent.body.getInt("battery_level"))

    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    assertNotNull(notifications.getNotification(GuardWatcherService.NOTIFICATION_ID))
    assertEquals(tokens.first, WatcherStore.load(app)!!.accessToken)
    // The status fields change after the request completes, so this polls until the recorded HTTP
    // code is 200.
    await("heartbeat status") { status().takeIf { it.getInt("last_heartbeat_http_code") == 200 } }
    assertTrue(status().getBoolean("service_running"))
    assertTrue(call { module.getEventLog(it) }.value.toString().contains("credentials changed; reconnecting websocket"))

    call { module.stop(it) }
    // Delivers any service start still pending so teardown finishes before the checks below.
    ServiceHost.runStarted(app)
    assertNull(WatcherStore.load(app))
    assertFalse(status().getBoolean("service_running"))
    // With the credentials cleared, a manual heartbeat resolves false.
    assertEquals(false, call { module.triggerHeartbeatNow(it) }.value)

    // Starting again without stored credentials must not leave a wake lock held.
    GuardWatcherService.start(app)
    ServiceHost.runStarted(app)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun aFreshJsHeartbeatSkipsTheNativeOne() {
    call { module.noteJsHeartbeat(it) }
    startWatcher()
    // A recent JS heartbeat makes the native one record a skip reason instead of sending; the
    // short 300 ms take confirms nothing reached the backend.
    await("skip") { status().getString("last_heartbeat_error").takeIf { it.startsWith("skipped: JS fresh") } }
    assertNull(backend.take(HEARTBEAT, 300))
  }

  @Test
  fun anUnauthorizedHeartbeatRefreshesTheTokenForTheNext() {
    startWatcher()
    assertEquals(200, backend.take(HEARTBEAT)!!.status)
    // Every issued access token now gets 401, so the next heartbeat fails auth.
    backend.expireAccessTokens()

    assertEquals(true, call { module.triggerHeartbeatNow(it) }.value)
    assertEquals(401, backend.take(HEARTBEAT)!!.status)
    // After the 401, the stored access token must change; await returns the new one for the next
    // check.
    val fresh = await("refreshed token") { WatcherStore.load(app)!!.accessToken.takeIf { it != tokens.first } }

    call { module.triggerHeartbeatNow(it) }
    val next = backend.take(HEARTBEAT)!!
    assertEquals(fresh, next.token)
    assertEquals(200, next.status)
  }

  @Test
  fun theWebSocketRefreshesARejectedTokenAndReconnects() {
    // Expired before start, so the first WebSocket upgrade is answered 401; the socket opening
    // proves a refresh and reconnect happened.
    backend.expireAccessTokens()
    startWatcher()
    await("websocket open") { status().takeIf { it.getBoolean("ws_connected") } }
    assertNotEquals(tokens.first, WatcherStore.load(app)!!.accessToken)
  }

  @Test
  fun aDroppedWebSocketReconnectsAfterAPause() {
    startWatcher()
    await("websocket open") { status().takeIf { it.getBoolean("ws_connected") } }
    // The backend closes from its side with code 1001, which the status must record before the
    // socket reopens.
    backend.dropConnections()
    await("websocket closed") { status().takeIf { !it.getBoolean("ws_connected") } }
    assertEquals(1001, status().getInt("last_ws_close_code"))
    await("websocket reopened") { status().takeIf { it.getBoolean("ws_connected") } }
  }

  @Test
  fun bootStartsTheServiceOnlyWithStoredCredentials() {
    // No stored credentials yet, so the boot broadcast must start nothing.
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idleMain()
    assertNull(shadowOf(app).nextStartedService)

    WatcherStore.save(app, WatcherCredentials(tokens.first, tokens.second, backend.wsUrl, backend.httpUrl, GUARD, VESSEL))
    // With credentials saved, this second boot action must start the service and send a heartbeat.
    app.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
    idleMain()
    ServiceHost.runStarted(app)
    assertEquals(GUARD, backend.take(HEARTBEAT)!!.body.getString("guard_id"))
  }

  @Test
  fun aWatchdogTickRestartsTheServicePostsOrClearsTheHeadsUpAndRearms() {
    startWatcher()
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    // Keeps the armed watchdog alarm, then destroys the services as a process death would.
    val tick = alarms.peekNextScheduledAlarm()!!
    ServiceHost.stopAll()

    alarms.fireAlarm(tick)
    idleMain()
    assertNotNull(shadowOf(app).peekNextStartedService())
    ServiceHost.runStarted(app)
    // Without location and battery-optimization grants, the tick posts the heads-up notification
    // and schedules the next alarm.
    assertNotNull(notifications.getNotification(HEALTH_ID))
    assertNotNull(alarms.peekNextScheduledAlarm())

    // Granting background location and the battery-optimization exemption makes the next tick
    // remove the heads-up.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
    idleMain()
    assertNull(notifications.getNotification(HEALTH_ID))
  }

  companion object {
    /**
     * Path the backend queues heartbeat requests under.
     */
    const val HEARTBEAT = "/api/v1/guard/heartbeat"
    const val HEALTH_ID = 1500
  }
}
