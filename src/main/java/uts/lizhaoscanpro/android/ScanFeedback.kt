/*
 * Plays a short beep and/or vibration after a scan. One ToneGenerator is created lazily and
 * shared. Every beep reschedules its release on the main looper, so rapid beeps reuse it and it is
 * freed 240 ms after the last one. Errors from the audio and vibration calls are swallowed so
 * feedback never interrupts the caller.
 */
package uts.lizhaoscanpro.android

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

internal object ScanFeedback {
  private val handler = Handler(Looper.getMainLooper())
  private var toneGenerator: ToneGenerator? = null
  private val releaseRunnable = Runnable { releaseNow() }

  fun play(activity: Activity, beepEnabled: Boolean, vibrateEnabled: Boolean) {
    if (beepEnabled) playBeep()
    if (vibrateEnabled) vibrate(activity)
  }

  fun release() {
    handler.removeCallbacks(releaseRunnable)
    // Removing the pending release first means only the latest beep's 240 ms timer fires, which
    // outlasts the 120 ms tone.
    handler.postDelayed(releaseRunnable, 240L)
  }

  private fun playBeep() {
    try {
      val generator = toneGenerator ?: ToneGenerator(AudioManager.STREAM_MUSIC, 90).also { toneGenerator = it }
      generator.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
      release()
    } catch (_: Throwable) {}
  }

  private fun vibrate(activity: Activity) {
    try {
      // Returns quietly if the service is missing or has the wrong type.
      val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
      if (!vibrator.hasVibrator()) return
      vibrator.vibrate(VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE))
    } catch (_: Throwable) {}
  }

  private fun releaseNow() {
    try { toneGenerator?.release() } catch (_: Throwable) {}
    toneGenerator = null
  }
}
