/*
 * Decides when to zoom in on a distant code that has been detected but not yet decoded. Each
 * observation is checked for generation, age and matching zoom. Then one eligible candidate box is
 * tracked across frames. A zoom target is returned only after the same box is seen in two
 * consecutive accepted frames and at least 700 ms have passed since the last zoom. The state is
 * per instance and unsynchronised.
 */
package uts.lizhaoscanpro.android

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ScanAutoZoomPolicy {
  private var lastCandidate: ScanAutoZoomCandidate? = null
  private var lastCandidateAt = -1L
  private var stableHits = 0
  /**
   * Starts at -700 so that a first zoom at time 0 is not held back by the 700 ms cooldown.
   */
  private var lastZoomAt = -700L
  private var lastFrameAt = -1L
  private var suppressed = false
  private var generation = 0

  /**
   * Blocks every later suggestion, and nothing in this class clears the flag again, including
   * invalidate.
   */
  fun suppress() {
    suppressed = true
    clearCandidate()
  }

  /**
   * Observations tagged with any other generation are rejected. lastFrameAt is reset so that
   * frames from the new generation are accepted fresh.
   */
  fun invalidate(nextGeneration: Int) {
    generation = nextGeneration
    lastFrameAt = -1L
    clearCandidate()
  }

  fun clearCandidate() {
    lastCandidate = null
    lastCandidateAt = -1L
    stableHits = 0
  }

  fun suggest(
    observation: ScanAutoZoomObservation,
    now: Long,
    current: Float,
    deviceMax: Float,
    enabled: Boolean
  ): Float? {
    // Rejects frames that are not newer than the last accepted frame or the last zoom, frames
    // older than 900 ms, and frames whose capture zoom differs from the current zoom by more than
    // 0.03.
    if (
      observation.generation != generation ||
      !enabled ||
      suppressed ||
      observation.capturedAt <= lastFrameAt ||
      observation.capturedAt <= lastZoomAt ||
      now < observation.capturedAt ||
      now - observation.capturedAt > 900L ||
      !current.isFinite() ||
      !deviceMax.isFinite() ||
      !observation.zoomAtCapture.isFinite() ||
      current < 1f ||
      deviceMax < current ||
      abs(observation.zoomAtCapture - current) > 0.03f ||
      observation.imageWidth <= 0 ||
      observation.imageHeight <= 0
    ) {
      return null
    }
    // 只处理当前代次、未过期且拍摄时缩放倍率与当前一致的帧。
    lastFrameAt = observation.capturedAt
    if (observation.hasDecodedResult) {
      clearCandidate()
      return null
    }
    // A tracked box not seen for over 2 s is dropped, so stableHits starts again at 1.
    if (observation.capturedAt - lastCandidateAt > 2000L) {
      clearCandidate()
    }
    val eligible = observation.candidates.filter { isEligible(it, observation.imageWidth, observation.imageHeight) }
    if (eligible.isEmpty()) return null
    val previous = lastCandidate
    // The box that matches the previous one is preferred. Otherwise the box whose centre is
    // nearest the image centre is chosen.
    val candidate = eligible.firstOrNull { previous != null && isSameCandidate(previous, it) } ?: eligible.minByOrNull { centerDistance(it) }
    if (candidate == null) return null
    stableHits = if (previous != null && isSameCandidate(previous, candidate)) stableHits + 1 else 1
    lastCandidate = candidate
    lastCandidateAt = observation.capturedAt
    if (stableHits < 2 || now - lastZoomAt < 700L) return null

    val boxWidth = (candidate.right - candidate.left) * observation.imageWidth
    val boxHeight = (candidate.bottom - candidate.top) * observation.imageHeight
    // The step is limited by four things: at most 1.4×, the size at which the box fills 40% of the
    // shorter image side, staying inside the 2%–98% margins, and the candidate's own limit.
    // Example: a 100×100 px box in a 1000×800 image gives 3.2, so the step is capped at 1.4.
    val centerRatio = minOf(
      1.4f,
      min(observation.imageWidth, observation.imageHeight) * 0.4f / maxOf(boxWidth, boxHeight),
      visibilityScale(candidate.left, candidate.top, candidate.right, candidate.bottom, 0.5f, 0.5f, 0.02f, 0.02f, 0.98f, 0.98f),
      candidate.maxVisibleScale
    )
    // With current 2 and deviceMax 2.5, the target is min(2.8, 2.5) = 2.5. Targets never go above
    // 4.
    val target = min(centerRatio * current, min(4f, deviceMax))
    // A gain of less than 0.05 is not worth an animation. When zooming, the tracked box is cleared
    // so tracking restarts at the new zoom.
    if (!target.isFinite() || target - current < 0.05f) return null
    lastZoomAt = now
    clearCandidate()
    return target
  }

  private fun isEligible(candidate: ScanAutoZoomCandidate, imageWidth: Int, imageHeight: Int): Boolean {
    if (!candidate.left.isFinite() || !candidate.top.isFinite() || !candidate.right.isFinite() ||
      !candidate.bottom.isFinite() || !candidate.maxVisibleScale.isFinite() ||
      candidate.left < 0f || candidate.top < 0f || candidate.right > 1f || candidate.bottom > 1f ||
      candidate.right <= candidate.left || candidate.bottom <= candidate.top || candidate.maxVisibleScale <= 1f
    ) return false
    if (candidate.kind != 1 && candidate.kind != 0) return false
    val width = (candidate.right - candidate.left) * imageWidth
    val height = (candidate.bottom - candidate.top) * imageHeight
    if (width < 4f || height < 4f) return false
    // 类型 0 的候选框必须接近正方形
    if (candidate.kind == 0) {
      val shapeRatio = width / height
      return shapeRatio in 0.65f..1.55f
    }
    return true
  }

  private fun centerDistance(candidate: ScanAutoZoomCandidate): Float {
    // This is the Manhattan distance of the box centre from 0.5, doubled. For example, x from 0.4
    // to 0.8 contributes |1.2 − 1| = 0.2.
    return abs(candidate.left + candidate.right - 1f) + abs(candidate.top + candidate.bottom - 1f)
  }

  private fun isSameCandidate(first: ScanAutoZoomCandidate, second: ScanAutoZoomCandidate): Boolean {
    val firstSize = max(first.right - first.left, first.bottom - first.top)
    val secondSize = max(second.right - second.left, second.bottom - second.top)
    val sizeRatio = secondSize / firstSize
    if (sizeRatio !in 0.5f..2f) return false
    // Centres may drift by up to 75% of the larger box size plus 0.015, in normalised units.
    val tolerance = max(firstSize, secondSize) * 0.75f + 0.015f
    return abs(first.left + first.right - second.left - second.right) * 0.5f <= tolerance &&
      abs(first.top + first.bottom - second.top - second.bottom) * 0.5f <= tolerance
  }

  companion object {
    fun visibilityScale(
      left: Float,
      top: Float,
      right: Float,
      bottom: Float,
      axisX: Float,
      axisY: Float,
      visibleLeft: Float,
      visibleTop: Float,
      visibleRight: Float,
      visibleBottom: Float
    ): Float {
      if (
        left < visibleLeft || top < visibleTop || right > visibleRight || bottom > visibleBottom
      ) return 1f
      // Finds the largest scale about the axis point that keeps every edge inside the visible
      // bounds, capped at 4. Example: left 0.3 and right 0.6 about 0.5, with a bound of 0.02 to
      // 0.98, give min(0.48/0.2, 0.48/0.1) = 2.4.
      var scale = 4f
      if (left < axisX) scale = min(scale, (axisX - visibleLeft) / (axisX - left))
      if (right > axisX) scale = min(scale, (visibleRight - axisX) / (right - axisX))
      if (top < axisY) scale = min(scale, (axisY - visibleTop) / (axisY - top))
      if (bottom > axisY) scale = min(scale, (visibleBottom - axisY) / (bottom - axisY))
      return scale
    }
  }
}
