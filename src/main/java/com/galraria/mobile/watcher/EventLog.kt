package com.galraria.mobile.watcher

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference

/**
 * Tiny on-disk event log for debugging. Writes one line per event to
 * `<filesDir>/galraria_events.txt` (rotates at ~256 KB), while also
 * forwarding to Logcat.
 *
 * [info] / [warn] / [error] may be called from any thread; appends are
 * fire-and-forget.
 */
object EventLog {
  private const val TAG = "GuardEventLog"
  private const val LOG_FILENAME = "galraria_events.txt"
  private const val ROTATED_FILENAME = "galraria_events.1.txt"
  /**
   * 256 * 1024 = 262144 bytes. Size is checked before each append, so the file can pass this limit
   * by one entry.
   */
  private const val MAX_BYTES: Long = 256 * 1024

  private val timeFormatter =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
      // Timestamps are written in UTC, so the XXX offset always prints as "Z".
      timeZone = TimeZone.getTimeZone("UTC")
    }

  private val contextRef = AtomicReference<Context?>(null)
  private val handlerInstalled = AtomicReference(false)

  /**
   * Attach the application context. Called once from
   * [com.galraria.mobile.MainApplication.onCreate]. Safe to call repeatedly.
   */
  fun install(context: Context) {
    // compareAndSet keeps the first context, and later installs do not replace it.
    contextRef.compareAndSet(null, context.applicationContext)
    // The uncaught handler is chained only once, so repeated installs never wrap it twice.
    if (handlerInstalled.compareAndSet(false, true)) {
      installUncaughtHandler()
    }
    info(TAG, "installed")
  }

  fun info(tag: String, msg: String) {
    Log.i(tag, msg)
    append("INFO", tag, msg, null)
  }

  fun warn(tag: String, msg: String, t: Throwable? = null) {
    if (t != null) Log.w(tag, msg, t)
    else Log.w(tag, msg)
    append("WARN", tag, msg, t)
  }

  fun error(tag: String, msg: String, t: Throwable? = null) {
    if (t != null) Log.e(tag, msg, t)
    else Log.e(tag, msg)
    append("ERROR", tag, msg, t)
  }

  /**
   * Collect the rotated tail followed by the current on-disk log.
   * Returns an empty string before [install] has been called.
   */
  fun snapshot(): String {
    val ctx = contextRef.get() ?: return ""
    val out = StringBuilder()
    val rotated = File(ctx.filesDir, ROTATED_FILENAME)
    val current = File(ctx.filesDir, LOG_FILENAME)
    runCatching {
      // The rotated file is read first because it holds the older lines. A read failure yields
      // whatever was collected before it.
      if (rotated.exists()) out.append(rotated.readText())
      if (current.exists()) out.append(current.readText())
    }
    return out.toString()
  }

  private fun append(level: String, tag: String, msg: String, t: Throwable?) {
    // Before install, events go to Logcat only.
    val ctx = contextRef.get() ?: return
    // File errors are swallowed so that logging never throws into the caller.
    runCatching {
      val file = File(ctx.filesDir, LOG_FILENAME)
      if (file.exists() && file.length() > MAX_BYTES) rotate(ctx)
      val stackDump =
        if (t != null) {
          val sb = StringWriter()
          t.printStackTrace(PrintWriter(sb))
          "\n" + sb.toString()
        } else ""
      // SimpleDateFormat is not thread-safe, and callers may log from any thread.
      val ts = synchronized(timeFormatter) { timeFormatter.format(Date()) }
      file.appendText("$ts $level [$tag] $msg$stackDump\n")
    }
  }

  private fun rotate(ctx: Context) {
    runCatching {
      val current = File(ctx.filesDir, LOG_FILENAME)
      val rotated = File(ctx.filesDir, ROTATED_FILENAME)
      // Only one rotated generation is kept, so the two files together hold up to about twice
      // MAX_BYTES.
      if (rotated.exists()) rotated.delete()
      current.renameTo(rotated)
    }
  }

  private fun installUncaughtHandler() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
      runCatching { error("UncaughtException", "thread=${thread.name}", ex) }
      // Delegating keeps the platform's default crash handling after the event is recorded.
      previous?.uncaughtException(thread, ex)
    }
  }
}
