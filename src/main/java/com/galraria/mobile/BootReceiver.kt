/*
 * Reacts to boot, quick-boot power-on and app-update broadcasts by starting GuardWatcherService,
 * logging each outcome through EventLog.
 */
package com.galraria.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galraria.mobile.watcher.EventLog
import com.galraria.mobile.watcher.GuardWatcherService
import com.galraria.mobile.watcher.WatcherStore

/**
 * Restarts the watcher foreground service after reboot / package update.
 *
 * The receiver only starts the service when persisted credentials exist.
 */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action
    EventLog.info(TAG, "received action=$action")
    // Any other action returns right after the log line above.
    if (action != Intent.ACTION_BOOT_COMPLETED &&
      action != Intent.ACTION_MY_PACKAGE_REPLACED &&
      action != "android.intent.action.QUICKBOOT_POWERON"
    ) {
      return
    }

    val appCtx = context.applicationContext
    // A null result from WatcherStore.load means nothing is persisted, so the service is not
    // started.
    if (WatcherStore.load(appCtx) == null) {
      EventLog.info(TAG, "no creds at boot — skipping watcher start ($action)")
      return
    }

    // An exception thrown while starting the service is logged as a warning instead of escaping
    // onReceive.
    runCatching {
      GuardWatcherService.start(appCtx)
      EventLog.info(TAG, "GuardWatcherService.start dispatched for $action")
    }.onFailure { err ->
      EventLog.warn(TAG, "boot start failed: ${err.message}", err)
    }
  }

  companion object {
    private const val TAG = "GuardBootReceiver"
  }
}
