package com.galraria.mobile.watcher

/**
 * Carries an operator name from a ping push to the loaded JS app, so the
 * in-app banner can still be shown once the app is up. Consumed exactly once.
 */
object PendingPingNotice {
  @Volatile
  private var operatorName: String? = null

  fun store(name: String) {
    operatorName = name.ifEmpty { "Operations" }
  }

  fun consume(): String? {
    val name = operatorName
    operatorName = null
    return name
  }
}
