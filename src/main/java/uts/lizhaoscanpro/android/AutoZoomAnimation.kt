/*
 * Animates the camera zoom toward a target ratio one step per run, and reposts itself on the
 * preview view until the duration is used up. Each run first checks that its request and
 * generation are still current and that the session still allows zooming; if not, it cancels
 * through the session. It then asks CameraX for the eased ratio. When that future completes on the
 * main executor, the applied ratio is recorded, and a failure cancels the animation and suppresses
 * the session's auto-zoom policy.
 */
package uts.lizhaoscanpro.android

import android.os.SystemClock
import android.util.Log

import androidx.camera.core.Camera
import androidx.core.content.ContextCompat

internal class AutoZoomAnimation(
  private val request: Int,
  private val session: ScanCaptureSession,
  private val generation: Int,
  private val currentCamera: Camera,
  private var elapsedMs: Long,
  private var lastFrameAt: Long,
  private val durationMs: Long,
  private val startZoom: Float,
  private val target: Float,
  private val frameDelayMs: Long
) : Runnable {
  override fun run() {
    // 已被新请求或新代次取代的动画直接结束，不做清理
    if (
      request != session.autoZoomRequestSequence ||
      generation != session.autoZoomGeneration.get()
    ) return
    if (
      session.dismissed ||
      session.paused ||
      session.multiCodeSelectionFrozen ||
      !session.isCandidateZoomConfigured() ||
      !session.autoZoomForeground ||
      session.autoZoomAlbumSuspended ||
      session.terminal.get() ||
      session.captureSaveInFlight.get() ||
      session.camera !== currentCamera
    ) {
      session.cancelAutoZoomAnimation()
      return
    }
    val now = SystemClock.elapsedRealtime()
    // Time advances by the real gap since the last run, but by at most 32 ms, so a 200 ms stall
    // moves the animation on by only 32 ms. The result never passes durationMs.
    elapsedMs = (elapsedMs + (now - lastFrameAt).coerceIn(0L, 32L)).coerceAtMost(durationMs)
    lastFrameAt = now
    val progress = elapsedMs.toFloat() / durationMs.toFloat()
    // Smoothstep easing: progress 0.25 gives 0.15625 and 0.5 gives 0.5, so the zoom starts and
    // ends slowly.
    val eased = progress * progress * (3f - 2f * progress)
    val nextZoom = (startZoom + (target - startZoom) * eased).coerceIn(startZoom, target)
    val finished = elapsedMs >= durationMs
    // Each step gets its own sequence number, so a listener from an older step returns early
    // instead of overwriting newer state.
    session.autoZoomFrameSequence += 1
    val frameSequence = session.autoZoomFrameSequence
    try {
      val future = currentCamera.cameraControl.setZoomRatio(nextZoom)
      session.autoZoomAnimationFuture = future
      future.addListener(
        {
          if (
            request != session.autoZoomRequestSequence ||
            generation != session.autoZoomGeneration.get() ||
            frameSequence != session.autoZoomFrameSequence
          ) return@addListener
          try {
            future.get()
            // If CameraX has no zoom state yet, the requested ratio is stored instead.
            val applied = currentCamera.cameraInfo.zoomState.value?.zoomRatio ?: nextZoom
            session.zoomRatio = applied
            if (finished) {
              session.autoZoomRequestInFlight = false
              session.autoZoomAnimationFuture = null
              Log.i("ScanCaptureNative", "远码自动平滑拉近已完成：倍率=${session.zoomRatio}")
            }
          } catch (error: Throwable) {
            session.cancelAutoZoomAnimation()
            session.autoZoomPolicy.suppress()
            Log.w("ScanCaptureNative", "远码自动拉近请求失败，继续保持扫码")
          }
        },
        ContextCompat.getMainExecutor(session.activity)
      )
      // The check runs again here because the request sequence may have changed while the zoom
      // call was being made.
      if (!finished && request == session.autoZoomRequestSequence) {
        session.previewView.postDelayed(this, frameDelayMs)
      } else {
        session.autoZoomAnimationRunnable = null
      }
    } catch (_: Throwable) {
      session.cancelAutoZoomAnimation()
      session.autoZoomPolicy.suppress()
      Log.w("ScanCaptureNative", "远码自动拉近暂不可用，继续保持扫码")
    }
  }
}
