package com.galraria.mobile.watcher

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * The watcher's WebSocket for incoming calls, call updates, resolved
 * emergencies and pings. A dropped socket reconnects after
 * [RECONNECT_DELAY_MS] until [close]; a 401 on the upgrade refreshes the
 * access token through [refresher] first.
 */
class GuardWatcherWebSocket(
    private val wsUrl: String,
    accessToken: String,
    private val refresher: TokenRefresher,
    private val onIncomingCall: (IncomingCallPayload) -> Unit,
    private val onCallUpdate: (callId: String, cancelled: Boolean, operator: String?) -> Unit,
    private val onEmergencyResolved: (emergencyId: String) -> Unit,
    private val onPing: (operator: String, pingId: String) -> Unit,
) {
    @Volatile private var token = accessToken
    @Volatile private var closed = false
    @Volatile private var socket: WebSocket? = null

    private val retry = Executors.newSingleThreadScheduledExecutor()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    fun connect() {
        if (closed) return
        val request = Request.Builder()
            .url(wsUrl)
            .header("authorization", "Bearer $token")
            .build()
        socket = client.newWebSocket(request, listener)
    }

    fun close() {
        closed = true
        retry.shutdownNow()
        socket?.close(NORMAL_CLOSURE, "watcher stopped")
        socket = null
        WatcherStatus.markWs(false, NORMAL_CLOSURE, "watcher stopped")
    }

    fun isAlive(): Boolean = !closed

    private fun later(delayMs: Long, task: () -> Unit) {
        if (closed) return
        try {
            retry.schedule(task, delayMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            // Closed meanwhile.
        }
    }

    private fun dispatch(text: String) {
        val msg = JSONObject(text)
        when (val type = msg.optString("type")) {
            "incoming_call" -> onIncomingCall(
                IncomingCallPayload(
                    callId = msg.optString("call_id"),
                    callerName = msg.optString("caller_name"),
                    callType = msg.optString("call_type"),
                ),
            )
            "call_update" -> onCallUpdate(
                msg.optString("call_id"),
                msg.optString("status") == "cancelled",
                if (msg.isNull("operator_name")) null else msg.optString("operator_name"),
            )
            "emergency_resolved" -> onEmergencyResolved(msg.optString("emergency_id"))
            "ping" -> onPing(msg.optString("operator_name"), msg.optString("ping_id"))
            else -> EventLog.info(TAG, "ignored message type=$type")
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            WatcherStatus.markWs(true)
            EventLog.info(TAG, "websocket open")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (closed) return
            runCatching { dispatch(text) }
                .onFailure { EventLog.warn(TAG, "bad message: ${it.message}") }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(NORMAL_CLOSURE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket !== socket) return
            WatcherStatus.markWs(false, code, reason)
            EventLog.warn(TAG, "websocket closed $code $reason; reconnecting")
            later(RECONNECT_DELAY_MS, ::connect)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket !== socket) return
            val code = response?.code ?: 0
            WatcherStatus.markWs(false, code, t.message ?: t.javaClass.simpleName)
            EventLog.warn(TAG, "websocket failed http=$code: ${t.message}; reconnecting")
            if (code != 401) {
                later(RECONNECT_DELAY_MS, ::connect)
                return
            }
            later(0) {
                val fresh = refresher.refresh()
                if (fresh != null) {
                    token = fresh
                    connect()
                } else {
                    later(RECONNECT_DELAY_MS, ::connect)
                }
            }
        }
    }

    companion object {
        private const val TAG = "GuardWatcherWs"
        private const val NORMAL_CLOSURE = 1000
        private const val RECONNECT_DELAY_MS = 3_000L
    }
}
