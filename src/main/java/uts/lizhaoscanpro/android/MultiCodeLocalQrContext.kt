/*
 * Bundles two timestamps, a detection generation, the decoded corner arrays and an optional region
 * into one value.
 */
package uts.lizhaoscanpro.android

internal data class MultiCodeLocalQrContext(
    val capturedAt: Long,
    val detectionStartedAt: Long,
    val detectionGeneration: Int,
    val decodedCorners: List<FloatArray>,
    val region: MultiCodeLocalQrRegion?,
)
