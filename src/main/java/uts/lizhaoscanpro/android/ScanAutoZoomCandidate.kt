/*
 * Immutable rectangle given by edge coordinates, tagged with a kind code from the companion
 * constants.
 */
package uts.lizhaoscanpro.android

data class ScanAutoZoomCandidate(
  val left: Float,
  val top: Float,
  val right: Float,
  val bottom: Float,
  val kind: Int,
  val maxVisibleScale: Float = 4f
) {
  companion object {
    const val UNKNOWN = 0
    const val QR_CODE = 1
    const val OTHER = 2
  }
}
