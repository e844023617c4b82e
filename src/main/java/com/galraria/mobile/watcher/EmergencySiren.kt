package com.galraria.mobile.watcher

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import kotlin.math.sin

/**
 * Plays a two-tone alarm through an alarm-usage [AudioTrack], synthesising
 * the waveform in-process.
 *
 * Both [start] and [stop] are idempotent. The synthesised loop runs on its
 * own thread.
 */
class EmergencySiren {
  @Volatile
  private var running = false
  @Volatile
  private var thread: Thread? = null
  private var track: AudioTrack? = null

  fun start() {
    if (running) return
    running = true
    val t = Thread(::run, "galraria-siren")
    thread = t
    t.start()
  }

  fun stop() {
    if (!running) return
    // Clearing running ends the loop on the siren thread after its current chunk is written.
    running = false
    try {
      track?.pause()
      track?.flush()
      track?.release()
    } catch (err: Throwable) {
      Log.w(TAG, "siren stop failed: ${err.message}")
    }
    track = null
    thread = null
  }

  private fun run() {
    try {
      val buffer =
        AudioTrack.getMinBufferSize(
          SAMPLE_RATE,
          AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_16BIT
        )
      // getMinBufferSize returns a negative error code for an unsupported configuration. In that
      // case the thread exits without playing.
      if (buffer <= 0) return

      val attrs =
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      val format =
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(SAMPLE_RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build()
      val track =
          AudioTrack(
            attrs,
            format,
            buffer,
            AudioTrack.MODE_STREAM,
            android.media.AudioManager.AUDIO_SESSION_ID_GENERATE
          )
      this.track = track
      track.play()

      // Two-tone siren: alternate between [TONE_HIGH_HZ] and [TONE_LOW_HZ]
      // every [TONE_DURATION_MS] ms, writing one buffered chunk per tone.
      val samplesPerTone = (SAMPLE_RATE * TONE_DURATION_MS / 1000).toInt()
      val pcm = ShortArray(samplesPerTone)
      // phase carries over between tones so the waveform stays continuous at each switch. It is
      // wrapped below 2π to keep the double small.
      var phase = 0.0
      var useHigh = true

      // A thread that a stop() and a new start() replaced ends here too.
      while (running && thread === Thread.currentThread()) {
        val freq = if (useHigh) TONE_HIGH_HZ else TONE_LOW_HZ
        useHigh = !useHigh
        // This is the phase step per sample. For 880 Hz it is 2π * 880 / 22050 ≈ 0.2508 rad.
        val phaseStep = Math.PI * 2.0 * freq / SAMPLE_RATE
        for (i in pcm.indices) {
          // AMPLITUDE 30000 stays inside Short's ±32767 range, so toShort never wraps.
          val sample = (sin(phase) * AMPLITUDE).toInt()
          pcm[i] = sample.toShort()
          phase += phaseStep
          if (phase > 2.0 * Math.PI) phase -= 2.0 * Math.PI
        }
        // In MODE_STREAM this write blocks until the chunk is queued, which paces the loop at
        // roughly real time.
        track.write(pcm, 0, pcm.size)
      }
      // A stop() that ran before this track existed could not release it.
      track.release()
    } catch (err: Throwable) {
      Log.w(TAG, "siren thread failed: ${err.message}")
    }
  }

  companion object {
    private const val TAG = "GuardWatcherSiren"
    private const val SAMPLE_RATE: Int = 22050
    private const val AMPLITUDE = 30_000.0
    private const val TONE_HIGH_HZ = 880.0
    private const val TONE_LOW_HZ = 660.0
    private const val TONE_DURATION_MS = 400L
  }
}
