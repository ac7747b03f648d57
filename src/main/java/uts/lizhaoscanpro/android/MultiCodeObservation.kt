/*
 * Immutable record of one capture's time, zoom state, frame size and rotation.
 */
package uts.lizhaoscanpro.android

internal data class MultiCodeObservation(
  val capturedAt: Long,
  val layout: Int,
  val zoomGeneration: Int,
  val zoomRequest: Int,
  val zoomRatio: Float,
  val width: Int,
  val height: Int,
  val rotation: Int
)
