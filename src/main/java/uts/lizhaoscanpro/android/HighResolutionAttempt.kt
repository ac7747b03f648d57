/*
 * Holds one high-resolution attempt: its generation, zoom and layout snapshot, optional deadline
 * and multi-code context, plus flags that are visible across threads, with completed held
 * atomically.
 */
package uts.lizhaoscanpro.android

import java.util.concurrent.atomic.AtomicBoolean

internal class HighResolutionAttempt(
    var generation: HighResolutionGeneration,
    val zoomRequest: Int,
    val zoomRatio: Float,
    val layoutGeneration: Int,
    val multiCodeAttemptOrdinal: Int = 0,
    val absoluteDeadlineAt: Long = 0L,
) {
    @Volatile var expired: Boolean = false
    @Volatile var decoding: Boolean = false
    var localQrContext: MultiCodeLocalQrContext? = null
    val completed: AtomicBoolean = AtomicBoolean(false)
}
