package com.galraria.mobile.watcher

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * Shared player that rings the device when a personal watcher detects an
 * alert. The two kinds of alert use different sounds and streams:
 *
 *   • **Regular call / text** → default `TYPE_RINGTONE` played with
 *     `USAGE_NOTIFICATION_RINGTONE` + `CONTENT_TYPE_SONIFICATION`;
 *     `STREAM_RING` is boosted.
 *   • **Emergency** → the raw/emergency_siren resource with `USAGE_ALARM`
 *     when present, otherwise the synthetic [EmergencySiren];
 *     `STREAM_ALARM` is boosted.
 *
 * Sounds and vibration loop until [stop] is called or the 60-second
 * auto-stop timer fires.
 */
object RingPlayer {

    /**
     * Log tag for every teardown and start failure below; each is logged, never thrown.
     */
    private const val TAG = "GuardWatcherRing"
    private const val EMERGENCY_SOUND_RES = "emergency_siren"

    /** 60 s ring window before auto-stop. */
    private const val MAX_RING_MS = 60_000L

    /** Regular call: long buzz, pause, repeat. */
    private val CALL_VIBRATION = longArrayOf(0, 1_000, 1_000)

    /** Emergency: rapid SOS pattern, repeats from index 0. */
    private val EMERGENCY_VIBRATION = longArrayOf(
        0, 400, 200, 400, 200, 400, 600,
    )

    /**
     * Main-looper handler: the auto-stop runs on the main thread, and removeCallbacks in stop()
     * only finds runnables posted to this same handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var siren: EmergencySiren? = null
    private var stopTimer: Runnable? = null

    // Stream volume `boostStreamVolume` snapshotted before it maxed the
    // stream for the alert. `restoreStreamVolume` puts these back when the
    // alert stops, so we never leave the user's ring/alarm volume changed.
    private var audioManager: AudioManager? = null
    private var boostedStream: Int = -1
    private var savedStreamVolume: Int = -1

    fun start(context: Context, emergency: Boolean) {
        // Stop any previous alert first so a second detection re-arms the
        // auto-stop timer instead of stacking ringtones.
        stop()
        // Runs after stop() has restored any earlier boost, so the snapshot records the user's own
        // volume and not the maxed one.
        boostStreamVolume(context, emergency)
        startSound(context, emergency)
        startVibration(context, emergency)

        // Kept in stopTimer so stop() can remove exactly this callback; a later start() clears it
        // before arming a new one.
        val runnable = Runnable { stop() }
        stopTimer = runnable
        handler.postDelayed(runnable, MAX_RING_MS)
    }

    fun stop() {
        stopTimer?.let(handler::removeCallbacks)
        stopTimer = null
        // Each teardown step has its own runCatching, so one failure never skips the others or the
        // volume restore at the end.
        runCatching {
            player?.let { mp ->
                if (mp.isPlaying) mp.stop()
                // Released even when not playing, e.g. still preparing after prepareAsync, since
                // player is assigned before it is prepared.
                mp.release()
            }
        }.onFailure { Log.w(TAG, "stop sound failed: ${it.message}") }
        player = null
        runCatching { siren?.stop() }
            .onFailure { Log.w(TAG, "stop siren failed: ${it.message}") }
        siren = null
        runCatching { vibrator?.cancel() }
            .onFailure { Log.w(TAG, "stop vibration failed: ${it.message}") }
        vibrator = null
        restoreStreamVolume()
    }

    /**
     * Temporarily maxes the volume of the stream the alert plays on
     * (STREAM_ALARM for emergencies, STREAM_RING for calls), remembering
     * the previous volume for [restoreStreamVolume].
     */
    private fun boostStreamVolume(context: Context, emergency: Boolean) {
        runCatching {
            val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE)
                // This return is inside the inline runCatching lambda, so it leaves
                // boostStreamVolume with the fields still at -1 and nothing to restore.
                as? AudioManager ?: return
            val stream = if (emergency) AudioManager.STREAM_ALARM
            else AudioManager.STREAM_RING
            val max = am.getStreamMaxVolume(stream)
            // The snapshot is taken before the stream is maxed; if setStreamVolume throws,
            // onFailure resets it so restore does nothing.
            savedStreamVolume = am.getStreamVolume(stream)
            boostedStream = stream
            audioManager = am
            // Flags 0: no volume UI and no feedback sound while boosting.
            am.setStreamVolume(stream, max, 0)
        }.onFailure {
            Log.w(TAG, "boost stream volume failed: ${it.message}")
            savedStreamVolume = -1
            boostedStream = -1
        }
    }

    /** Put back whatever volume [boostStreamVolume] found. Idempotent. */
    private fun restoreStreamVolume() {
        val am = audioManager
        val stream = boostedStream
        val saved = savedStreamVolume
        audioManager = null
        boostedStream = -1
        savedStreamVolume = -1
        // -1 means nothing to restore. The fields are cleared before the call, so a second call is
        // a no-op even if this one failed.
        if (am != null && stream >= 0 && saved >= 0) {
            runCatching { am.setStreamVolume(stream, saved, 0) }
                .onFailure { Log.w(TAG, "restore stream volume failed: ${it.message}") }
        }
    }

    private fun startSound(context: Context, emergency: Boolean) {
        if (emergency) {
            // The raw/emergency_siren resource is played when present;
            // otherwise the siren is produced synthetically (EmergencySiren).
            val custom = customEmergencyUri(context)
            if (custom != null) {
                playUri(context, custom, AudioAttributes.USAGE_ALARM)
            } else {
                siren = EmergencySiren().also { it.start() }
            }
        } else {
            // No default ringtone: silent, but vibration still starts.
            val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: return
            playUri(context, defaultUri, AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        }
    }

    private fun customEmergencyUri(context: Context): Uri? {
        val resId = context.resources.getIdentifier(
            EMERGENCY_SOUND_RES,
            "raw",
            context.packageName,
        )
        // getIdentifier returns 0 when the raw resource does not exist; the synthetic siren is
        // used then.
        if (resId == 0) return null
        return Uri.parse("android.resource://${context.packageName}/$resId")
    }

    private fun playUri(context: Context, uri: Uri, usage: Int) {
        val mp = MediaPlayer()
        runCatching {
            mp.setDataSource(context, uri)
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            mp.isLooping = true
            // Player-relative gain only; the loudness comes from the stream volume boosted above.
            mp.setVolume(1f, 1f)
            // Playback starts only once async preparation completes; start() returns without
            // waiting.
            mp.setOnPreparedListener { it.start() }
            mp.prepareAsync()
            player = mp
        }.onFailure {
            // Not yet handed to player, so stop() would never release it.
            mp.release()
            Log.w(TAG, "start sound failed: ${it.message}")
        }
    }

    private fun startVibration(context: Context, emergency: Boolean) {
        runCatching {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                ?: return
            // Call cycle is 2,000 ms: 1 s on, 1 s off. Emergency cycle is 2,200 ms: three 400 ms
            // pulses 200 ms apart, then 600 ms off.
            val pattern = if (emergency) EMERGENCY_VIBRATION else CALL_VIBRATION
            // repeat = 0 → loop from the start of the pattern until cancel().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(pattern, 0)
            }
            vibrator = v
        }.onFailure { Log.w(TAG, "start vibration failed: ${it.message}") }
    }

}
