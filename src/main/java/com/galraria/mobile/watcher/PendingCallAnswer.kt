package com.galraria.mobile.watcher

/**
 * Holds the id of a call answered from the notification until the app
 * consumes it. Consumed exactly once.
 */
object PendingCallAnswer {
  @Volatile private var callId: String? = null

  fun store(id: String) {
    if (id.isNotEmpty()) callId = id
  }

  fun consume(): String? {
    val id = callId
    callId = null
    return id
  }
}
