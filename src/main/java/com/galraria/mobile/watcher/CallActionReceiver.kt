package com.galraria.mobile.watcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the decline action from the call notification without launching
 * MainActivity: dismisses the notification and ends the call natively.
 */
class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION_DECLINE) return
    val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: return
    IncomingCallNotifier.dismiss(context, callId)
    NativeCallDecline.sendAsync(context, callId)
  }

  companion object {
    const val ACTION_DECLINE = "com.galraria.mobile.CALL_DECLINE"
    const val EXTRA_CALL_ID = "guard_call_action_call_id"
  }
}
