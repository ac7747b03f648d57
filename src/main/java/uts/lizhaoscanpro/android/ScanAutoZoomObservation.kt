/*
 * Immutable snapshot of one frame: capture time, generation, image size, zoom at capture and
 * candidate rectangles.
 */
package uts.lizhaoscanpro.android

data class ScanAutoZoomObservation(
  val capturedAt: Long,
  val generation: Int,
  val imageWidth: Int,
  val imageHeight: Int,
  val zoomAtCapture: Float,
  val candidates: List<ScanAutoZoomCandidate>,
  val hasDecodedResult: Boolean = false
)
