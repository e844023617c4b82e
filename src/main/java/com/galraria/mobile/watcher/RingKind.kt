package com.galraria.mobile.watcher

/** What an [IncomingCallPayload] rings for: an incoming call or a ping. */
enum class RingKind {
    CALL,
    PING,
}
