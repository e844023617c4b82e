package com.galraria.mobile.watcher

import android.content.Context
import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Runs the headless JS queue flush task named in TASK_KEY, with a timeout of
 * TASK_TIMEOUT_MS, also allowed while the app is in the foreground.
 */
class QueueFlushHeadlessService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    return HeadlessJsTaskConfig(TASK_KEY, Arguments.createMap(), TASK_TIMEOUT_MS, true)
  }

  companion object {
    private const val TAG = "QueueFlush"
    private const val TASK_KEY = "GuardQueueFlush"
    private const val TASK_TIMEOUT_MS = 60_000L

    /**
     * Starts the flush only when the watcher's queue-pending marker is set.
     * Never throws into its caller.
     */
    fun flushIfPending(context: Context, reason: String) {
      if (!WatcherStore.hasQueuePending(context)) {
        EventLog.info(TAG, "queue flush skipped, marker empty ($reason)")
        return
      }
      EventLog.info(TAG, "starting headless queue flush ($reason)")
      try {
        context.startService(Intent(context, QueueFlushHeadlessService::class.java))
      } catch (e: Throwable) {
        EventLog.warn(TAG, "headless flush start failed: ${e.message}")
      }
    }
  }
}
