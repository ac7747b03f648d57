/*
 * Records a region's corners together with the time, layout, zoom, view size and rotation under
 * which they were observed.
 */
package uts.lizhaoscanpro.android

internal data class MultiCodeLocalQrRegion(
    val corners: FloatArray,
    val observedAt: Long,
    val fallback: Int,
    val layout: Int,
    val zoomGeneration: Int,
    val zoomRequest: Int,
    val zoomRatio: Float,
    val viewWidth: Int,
    val viewHeight: Int,
    val displayRotation: Int,
)
