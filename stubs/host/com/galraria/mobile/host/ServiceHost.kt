// Stand-in for the part of Android's system server that Robolectric leaves out: Robolectric records
// a service start but runs no service. This runs each started service, one instance per class as the
// system keeps it, and destroys it once it has stopped itself.
package com.galraria.mobile.host

import android.app.Application
import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object ServiceHost {
  private val running = HashMap<String, ServiceController<out Service>>()
  private var startId = 0

  /** Delivers every service start that [app] asked for since the last call. */
  fun runStarted(app: Application) {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      val name = intent.component!!.className
      val controller = running.getOrPut(name) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
      }
      controller.withIntent(intent).startCommand(0, ++startId)
      if (shadowOf(controller.get()).isStoppedBySelf) running.remove(name)?.destroy()
    }
  }

  /** Destroys the services still running, as the end of the process would. */
  fun stopAll() {
    running.values.forEach { it.destroy() }
    running.clear()
  }
}
