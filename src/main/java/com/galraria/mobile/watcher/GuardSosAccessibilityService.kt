/*
 * Watches for a burst of volume-down presses through an accessibility service key filter and sends
 * a quiet SOS when five arrive within three seconds. Press timestamps live in a deque guarded by
 * its own lock; they are trimmed on each press and cleared on fire, interrupt or unbind. A static
 * flag records connection so isEnabled can answer without reading system settings while the
 * service is bound.
 */
package com.galraria.mobile.watcher

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast

class GuardSosAccessibilityService : AccessibilityService() {
    /**
     * Timestamps in arrival order, oldest first, so trimming from the front drops expired presses.
     */
    private val presses = ArrayDeque<Long>()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onServiceConnected() {
        super.onServiceConnected()
        boundState = true
        EventLog.warn(TAG, "accessibility service connected")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        boundState = false
        // Clearing drops a half-counted burst so a later connection starts from zero.
        synchronized(presses) { presses.clear() }
        EventLog.warn(TAG, "accessibility service unbound")
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // We only care about key events delivered via onKeyEvent below.
    }

    override fun onInterrupt() {
        synchronized(presses) { presses.clear() }
    }

    override fun onKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) return false
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false
        // Only fresh key-down presses count; holding the key produces repeats with nonzero
        // repeatCount, and counting up events would double every press.
        if (event.repeatCount != 0) return false

        val now = System.currentTimeMillis()
        val fire = synchronized(presses) {
            // The test is strict, so a press exactly 3000 ms old is kept: presses at 0, 800, 1600,
            // 2400 and 3000 fire on the last, while a fifth at 3001 first drops the one at 0 and
            // leaves four.
            while (presses.isNotEmpty() && now - presses.first() > WINDOW_MS) {
                presses.removeFirst()
            }
            presses.addLast(now)
            if (presses.size >= REQUIRED_PRESSES) {
                // Clearing on fire means a sixth quick press starts a new count instead of firing
                // again.
                presses.clear()
                true
            } else {
                false
            }
        }
        // Non-firing presses return false so the system still changes volume for them; only the
        // firing press is consumed.
        if (!fire) return false

        NativeSos.sendAsync(applicationContext, SOURCE)
        // The toast is posted to the main looper.
        mainHandler.post {
            Toast.makeText(applicationContext, "Quiet SOS sent", Toast.LENGTH_SHORT).show()
        }
        // Consume the event so the system doesn't adjust media volume.
        return true
    }

    companion object {
        private const val TAG = ""
        private const val WINDOW_MS = 3_000L
        private const val REQUIRED_PRESSES = 5
        private const val SOURCE = "quiet:volume:locked"

        /**
         * Static and volatile so the companion sees the running instance's state from any thread.
         */
        @Volatile private var boundState = false

        fun isBound(): Boolean = boundState

        /**
         * Whether the service is currently bound or listed among the
         * accessibility services enabled in system settings.
         */
        fun isEnabled(context: Context): Boolean {
            if (isBound()) return true
            val target = ComponentName(context.packageName, GuardSosAccessibilityService::class.java.name)
                .flattenToString()
            // Any failure reading the setting counts as not enabled.
            val raw = try {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            } catch (_: Throwable) {
                null
            } ?: return false
            // The setting holds colon-separated flattened component names, compared here
            // case-insensitively.
            return raw.split(':').any { it.equals(target, ignoreCase = true) }
        }
    }
}
