package com.galraria.mobile

import com.facebook.react.bridge.Promise
import com.galraria.mobile.host.ServiceHost
import com.galraria.mobile.host.WatcherBackend
import com.galraria.mobile.watcher.GuardWatcherModule
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: Robolectric creates MainApplication and opens MainActivity from the manifest; this then
 * does the JS app's part against the backend stand-in: start the watcher, wait for its first
 * heartbeat, print the debug status and the event log, stop the watcher.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  private var last: Any? = null

  private fun js(method: String) = object : Promise {
    override fun resolve(value: Any?) {
      last = value
      if (method != "getEventLog" && method != "getDebugStatus") println("JS $method -> $value")
    }

    override fun reject(code: String, throwable: Throwable?) = println("JS $method rejected: $code $throwable")
  }

  @Test
  fun run() = WatcherBackend().use { backend ->
    val app = RuntimeEnvironment.getApplication() as MainApplication
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val module = app.reactHost.currentReactContext!!.getNativeModule(GuardWatcherModule::class.java)!!

    val (access, refresh) = backend.issueTokens()
    module.start(access, refresh, backend.wsUrl, backend.httpUrl, "guard-1", "vessel-1", js("start"))
    ServiceHost.runStarted(app)
    println("backend received heartbeat: ${backend.take("/api/v1/guard/heartbeat")?.body}")
    for (i in 1..50) {
      module.getDebugStatus(js("getDebugStatus"))
      if (JSONObject(last as String).getInt("last_heartbeat_http_code") != 0) break
      Thread.sleep(100)
    }
    println("JS getDebugStatus -> ${JSONObject(last as String).toString(2)}")
    module.getEventLog(js("getEventLog"))
    println("JS getEventLog ->\n$last")

    module.stop(js("stop"))
    ServiceHost.runStarted(app)
    println("watcher stopped")
  }
}
