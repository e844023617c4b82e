package com.galraria.mobile.watcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the two actions of the [FallNotifier] notification. */
class FallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            FallNotifier.ACTION_CANCEL -> FallNotifier.cancel(context)
            FallNotifier.ACTION_CONFIRM_SOS -> FallNotifier.confirm(context)
        }
    }
}
