package com.galraria.mobile.watcher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * RN bridge for GuardWatcher. Plain `ReactContextBaseJavaModule`
 * exposing the watcher service, its permissions and diagnostics to JS.
 */
class GuardWatcherModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun start(
        accessToken: String,
        refreshToken: String,
        wsUrl: String,
        httpUrl: String,
        guardId: String,
        vesselId: String,
        promise: Promise
    ) {
        try {
            // Any empty required argument rejects before the service is touched. refreshToken is
            // not checked, so an empty one is passed through.
            if (accessToken.isEmpty() || wsUrl.isEmpty() ||
                httpUrl.isEmpty() || guardId.isEmpty() || vesselId.isEmpty()
            ) {
                promise.reject(
                    ERR_START,
                    IllegalArgumentException(
                        "accessToken, wsUrl, httpUrl, guardId, vesselId required"
                    )
                )
                return
            }
            GuardWatcherService.start(
                reactApplicationContext,
                accessToken, refreshToken,
                wsUrl, httpUrl, guardId, vesselId
            )
            promise.resolve(null)
        } catch (error: Throwable) {
            promise.reject(ERR_START, error)
        }
    }

    /** Can the app post a full-screen intent notification? */
    @ReactMethod
    fun canUseFullScreenIntent(promise: Promise) {
        promise.resolve(IncomingCallNotifier.canUseFullScreenIntent(reactApplicationContext))
    }

    /** Open the system full-screen intent settings screen for this
     * app (API 34+). Resolves true once the activity is started;
     * below API 34 there's no such screen, so we resolve false. */
    @ReactMethod
    fun openFullScreenIntentSettings(promise: Promise) {
        try {
            // The settings action only exists from API 34. Older devices resolve false instead of
            // rejecting, so JS can tell "no such screen" apart from a failure.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                promise.resolve(false)
                return
            }
            // Application context is not an Activity, so startActivity needs
            // FLAG_ACTIVITY_NEW_TASK. Without it Android throws instead of opening the screen.
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${reactApplicationContext.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactApplicationContext.startActivity(intent)
            // True means only that the screen was launched, not that the user granted anything. A
            // missing handler throws and lands in the catch.
            promise.resolve(true)
        } catch (error: Throwable) {
            promise.reject(ERR_FSI, error)
        }
    }

    /**
     * Has the user exempted the app from battery optimization?
     * Resolves false when the power service is unavailable.
     */
    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        val power = reactApplicationContext.getSystemService(Context.POWER_SERVICE)
            // as? gives null if the service is absent. The == true check then turns that null into
            // false.
            as? PowerManager
        promise.resolve(
            power?.isIgnoringBatteryOptimizations(reactApplicationContext.packageName) == true
        )
    }

    /** Detected vendor family, lower-cased. */
    @ReactMethod
    fun getOemVendor(promise: Promise) {
        // lowercase() is locale-independent, so the vendor string JS sees doesn't change with the
        // device language.
        promise.resolve(OemAutostart.detect().name.lowercase())
    }

    /** Does this OEM ship a distinct autostart/protected-apps screen? */
    @ReactMethod
    fun hasOemAutostart(promise: Promise) {
        promise.resolve(OemAutostart.hasVendorAutostart(reactApplicationContext))
    }

    /**
     * Open the OEM's "allow this app to start automatically" screen,
     * resolving with the result of `OemAutostart.open`.
     */
    @ReactMethod
    fun openOemAutostart(promise: Promise) {
        try {
            promise.resolve(OemAutostart.open(reactApplicationContext))
        } catch (error: Throwable) {
            promise.reject(ERR_OEM, error)
        }
    }

    /**
     * Open the system "Disable battery optimization" prompt for this app
     * via `ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS`. Requires
     * `REQUEST_IGNORE_BATTERY_OPTIMIZATIONS` in the manifest.
     */
    @ReactMethod
    fun requestDisableBatteryOptimization(promise: Promise) {
        try {
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${reactApplicationContext.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactApplicationContext.startActivity(intent)
            // Resolves as soon as the system prompt opens. The user's choice is read back through
            // isIgnoringBatteryOptimizations.
            promise.resolve(true)
        } catch (error: Throwable) {
            promise.reject(ERR_BATTERY, error)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            GuardWatcherService.stop(reactApplicationContext)
            promise.resolve(null)
        } catch (error: Throwable) {
            promise.reject(ERR_STOP, error)
        }
    }

    /**
     * Cancels the native incoming-call notification for the given call.
     */
    @ReactMethod
    fun dismissIncomingCall(callId: String, promise: Promise) {
        try {
            IncomingCallNotifier.dismiss(reactApplicationContext, callId)
            promise.resolve(null)
        } catch (error: Throwable) {
            promise.reject(ERR_DISMISS, error)
        }
    }

    /** Live watcher status as a JSON string. */
    @ReactMethod
    fun getDebugStatus(promise: Promise) {
        try {
            promise.resolve(WatcherStatus.toJson().toString())
        } catch (error: Throwable) {
            promise.reject(ERR_DEBUG, error)
        }
    }

    /** Event log snapshot, bounded to its last MAX_LOG_CHARS characters. */
    @ReactMethod
    fun getEventLog(promise: Promise) {
        try {
            promise.resolve(tail(EventLog.snapshot(), MAX_LOG_CHARS))
        } catch (error: Throwable) {
            promise.reject(ERR_DEBUG, error)
        }
    }

    @ReactMethod
    fun isQuietSosA11yEnabled(promise: Promise) {
        promise.resolve(GuardSosAccessibilityService.isEnabled(reactApplicationContext))
    }

    @ReactMethod
    fun openAccessibilitySettings(promise: Promise) {
        try {
            // Opens the general accessibility list. There is no per-app target here, so the user
            // has to find the service themselves.
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactApplicationContext.startActivity(intent)
            promise.resolve(true)
        } catch (error: Throwable) {
            promise.reject(ERR_A11Y, error)
        }
    }

    /** Fire an immediate out-of-band heartbeat. */
    @ReactMethod
    fun triggerHeartbeatNow(promise: Promise) {
        try {
            promise.resolve(GuardWatcherService.triggerHeartbeatNow())
        } catch (error: Throwable) {
            promise.reject(ERR_DEBUG, error)
        }
    }

    /** Records a JS-side heartbeat in the watcher store. */
    @ReactMethod
    fun noteJsHeartbeat(promise: Promise) {
        try {
            WatcherStore.noteJsHeartbeat(reactApplicationContext)
            promise.resolve(null)
        } catch (error: Throwable) {
            promise.reject(ERR_DEBUG, error)
        }
    }

    /**
     * Keeps the newest end of the log. The limit is compared with String.length, which counts
     * UTF-16 units, so 70,000 units with a 65,536 limit drops the first 4,464.
     */
    private fun tail(text: String, maxChars: Int): String {
        if (text.length <= maxChars) return text
        return text.substring(text.length - maxChars)
    }

    // Required by RN for modules that emit events.
    @ReactMethod
    fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) {
    }

    /**
     * No-op counterpart to addListener, kept for the same event-emitter requirement.
     */
    @ReactMethod
    fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Int) {
    }

    /**
     * These codes reach JS as the rejection's error code, so renaming one changes the JS contract.
     */
    companion object {
        const val NAME = "GuardWatcher"
        private const val ERR_START = "guard_watcher_start_failed"
        private const val ERR_STOP = "guard_watcher_stop_failed"
        private const val ERR_DISMISS = "guard_watcher_dismiss_failed"
        private const val ERR_DEBUG = "guard_watcher_debug_failed"
        private const val ERR_A11Y = "guard_watcher_a11y_failed"
        private const val ERR_BATTERY = "guard_watcher_battery_failed"
        private const val ERR_FSI = "guard_watcher_fsi_failed"
        private const val ERR_OEM = "guard_watcher_oem_failed"
        /**
         * 65,536 characters.
         */
        private const val MAX_LOG_CHARS = 64 * 1024
    }
}
