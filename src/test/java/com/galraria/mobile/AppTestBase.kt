package com.galraria.mobile

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.galraria.mobile.host.ServiceHost
import com.galraria.mobile.host.WatcherBackend
import com.galraria.mobile.watcher.GuardWatcherModule
import com.galraria.mobile.watcher.RingPlayer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as it starts, MainActivity opened, its GuardWatcherModule taken from the ReactHost. */
abstract class AppTestBase {
  /** A promise's outcome: the resolved value, or the rejection's code and error. */
  class Outcome(val value: Any?, val code: String? = null)

  protected val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
  protected lateinit var backend: WatcherBackend
  protected lateinit var module: GuardWatcherModule
  protected lateinit var tokens: Pair<String, String>

  @Before
  fun openApp() {
    backend = WatcherBackend()
    tokens = backend.issueTokens()
    Robolectric.buildActivity(MainActivity::class.java).setup()
    module = app.reactHost.currentReactContext!!.getNativeModule(GuardWatcherModule::class.java)!!
  }

  @After
  fun closeApp() {
    ServiceHost.stopAll()
    RingPlayer.stop()
    backend.close()
  }

  protected fun call(method: (Promise) -> Unit): Outcome {
    var outcome: Outcome? = null
    method(object : Promise {
      override fun resolve(value: Any?) {
        outcome = Outcome(value)
      }

      override fun reject(code: String, throwable: Throwable?) {
        outcome = Outcome(throwable, code)
      }
    })
    return outcome ?: throw AssertionError("promise left unsettled")
  }

  /** JS `start` with the backend's URLs, then the host runs the service it started. */
  protected fun startWatcher(accessToken: String = tokens.first): Outcome =
    call { module.start(accessToken, tokens.second, backend.wsUrl, backend.httpUrl, GUARD, VESSEL, it) }
      .also { ServiceHost.runStarted(app) }

  protected fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

  /** Polls [probe] until it gives a value, running the main looper in between. */
  protected fun <T : Any> await(what: String, timeoutMs: Long = 10_000, probe: () -> T?): T {
    val until = System.nanoTime() + timeoutMs * 1_000_000
    while (System.nanoTime() < until) {
      idleMain()
      probe()?.let { return it }
      Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
  }

  companion object {
    const val GUARD = "guard-7"
    const val VESSEL = "vessel-3"
  }
}
