package com.galraria.mobile.watcher

/**
 * Payload of an incoming ring. `kind` lets the service dispatch between
 * incoming-call and ping rings.
 */
data class IncomingCallPayload(
    val callId: String,
    val callerName: String,
    val callType: String,
    /** Defaults to CALL. */
    val kind: RingKind = RingKind.CALL,
)
