package com.galraria.mobile.watcher

/**
 * Minimal credential payload the watcher service needs to connect.
 */
data class WatcherCredentials(
    val accessToken: String,
    val refreshToken: String,
    val wsUrl: String,
    val httpUrl: String,
    val guardId: String,
    val vesselId: String,
)
