/*
 * Holds the scan frame's size and position ratios, corner radius, corner visibility and optional
 * colours.
 */
package uts.lizhaoscanpro.android

internal data class ScanFrameStyle(
  val widthRatio: Float = 0.68f,
  val heightRatio: Float = 0.44f,
  val topRatio: Float = 0.24f,
  val cornerRadiusDp: Float = 14f,
  val showCorners: Boolean = true,
  val borderColor: Int? = null,
  val cornerColor: Int? = null
)
