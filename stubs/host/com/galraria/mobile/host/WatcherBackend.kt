// Stand-in for the watcher's backend server, on okhttp's MockWebServer at 127.0.0.1: it issues and
// checks bearer tokens, refreshes them, records what each endpoint receives and pushes WebSocket
// messages to the connected watcher. The start and the tests use it.
package com.galraria.mobile.host

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class WatcherBackend : AutoCloseable {
  /** One request as an endpoint received it, and the status it was answered with. */
  class Received(val path: String, val token: String?, val body: JSONObject, val status: Int)

  private val server = MockWebServer()
  private val accessTokens = ConcurrentHashMap.newKeySet<String>()
  private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
  private val issued = AtomicInteger()
  private val received = ConcurrentHashMap<String, LinkedBlockingQueue<Received>>()
  private val sockets = CopyOnWriteArrayList<WebSocket>()

  init {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
    }
    server.start(InetAddress.getByName("127.0.0.1"), 0)
  }

  val httpUrl: String get() = server.url("/").toString()
  val wsUrl: String get() = "ws://${server.hostName}:${server.port}/ws"

  /** A new access token and refresh token, both valid. */
  fun issueTokens(): Pair<String, String> = newToken("access", accessTokens) to newToken("refresh", refreshTokens)

  /** Every access token issued so far now gets 401. */
  fun expireAccessTokens() = accessTokens.clear()

  /** The next request [path] received, waiting up to [timeoutMs]; null if none came. */
  fun take(path: String, timeoutMs: Long = 10_000): Received? = queue(path).poll(timeoutMs, TimeUnit.MILLISECONDS)

  /** Sends [message] to every connected watcher once one is connected; returns how many got it. */
  fun push(message: String, timeoutMs: Long = 10_000): Int {
    val until = System.currentTimeMillis() + timeoutMs
    while (sockets.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
    return sockets.count { it.send(message) }
  }

  /** Closes every connected watcher's WebSocket from the server's side. */
  fun dropConnections() = sockets.forEach { it.close(1001, "backend going away") }

  override fun close() {
    dropConnections()
    server.shutdown()
  }

  private fun newToken(kind: String, into: MutableSet<String>): String =
    "$kind-${issued.incrementAndGet()}-${System.nanoTime()}".also { into += it }

  private fun queue(path: String) = received.getOrPut(path) { LinkedBlockingQueue() }

  private fun answer(request: RecordedRequest): MockResponse {
    val path = request.requestUrl?.encodedPath ?: ""
    val text = request.body.readUtf8()
    if (path == "/api/v1/auth/refresh") {
      if (JSONObject(text).optString("refresh_token") !in refreshTokens) return MockResponse().setResponseCode(401)
      val body = JSONObject().put("access_token", newToken("access", accessTokens))
      return MockResponse().setHeader("content-type", "application/json").setBody(body.toString())
    }
    val token = request.getHeader("authorization")?.removePrefix("Bearer ")
    val status = if (token in accessTokens) 200 else 401
    if (path == "/ws") {
      return if (status == 200) MockResponse().withWebSocketUpgrade(socketListener) else MockResponse().setResponseCode(401)
    }
    queue(path).add(Received(path, token, JSONObject(text.ifEmpty { "{}" }), status))
    return MockResponse().setResponseCode(status).setHeader("content-type", "application/json").setBody("{}")
  }

  private val socketListener = object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      sockets += webSocket
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      sockets -= webSocket
      webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      sockets -= webSocket
    }
  }
}
