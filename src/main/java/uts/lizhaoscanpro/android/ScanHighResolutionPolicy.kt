/*
 * Gates a high-resolution capture attempt behind an eligibility check, an idle wait and a
 * cooldown. observeEmpty stamps the start of an empty stretch, and tryStart or tryStartImmediate
 * marks an attempt in flight and clears that stamp. finish records the completion time that the 3
 * s cooldown counts from. The stateful methods are synchronized so one instance can be shared
 * across threads, and disable blocks every later start.
 */
package uts.lizhaoscanpro.android

class ScanHighResolutionPolicy {
	private var disabled = false
	private var inFlight = false
	/**
	 * -1 means no empty frame is pending; observeEmpty keeps only the first stamp, so the wait
	 * counts from when the stretch began.
	 */
	private var emptySince = -1L
	private var completedAt = -1L

	fun isModeEligible(formats: List<String>, fullScreen: Boolean, multiCode: Boolean, zoomChanging: Boolean, nearFocus: Boolean): Boolean =
		fullScreen && !zoomChanging && !nearFocus && !formats.contains("__invalid__") && (formats.isEmpty() || formats.contains("all") || formats.contains("qrCode"))
	@Synchronized
	fun observeEmpty(now: Long) { if (now >= 0 && emptySince < 0) emptySince = now }
	@Synchronized
	fun resetEmpty() { emptySince = -1L }
	// Needs an empty stretch of at least 1.5 s and 3 s since the last finished attempt.
	@Synchronized
	fun shouldAttempt(now: Long, linearFastRetry: Boolean): Boolean {
		if (disabled || inFlight || linearFastRetry || emptySince < 0 || now < emptySince || now - emptySince < 1500L) return false
		// With completedAt 10000, now 12999 fails and 13000 passes; a now earlier than completedAt
		// also fails.
		return completedAt < 0 || now >= completedAt && now - completedAt >= 3000L
	}
	@Synchronized
	fun tryStart(now: Long): Boolean { if (!shouldAttempt(now, false)) return false; inFlight = true; emptySince = -1L; return true }
	@Synchronized
	fun tryStartImmediate(now: Long, bypassCompletedCooldown: Boolean = false): Boolean {
		// The bypass skips only the cooldown; disabled and in-flight still block, and no empty
		// stretch is needed here.
		if (disabled || inFlight || now < 0 || !bypassCompletedCooldown && completedAt >= 0 && (now < completedAt || now - completedAt < 3000L)) return false
		inFlight = true
		emptySince = -1L
		return true
	}
	@Synchronized
	fun finish(now: Long) { if (!inFlight) return; inFlight = false; completedAt = now.coerceAtLeast(0) }
	@Synchronized fun disable() { disabled = true }
	@Synchronized fun isInFlight() = inFlight
	fun isCurrent(start: HighResolutionGeneration, current: HighResolutionGeneration): Boolean =
		start == current && current.layoutWidth > 0 && current.layoutHeight > 0 && current.rotation in listOf(0, 90, 180, 270)
	/**
	 * The product is taken in Long, so 5000 × 4000 = 20,000,000 cannot overflow Int and is
	 * rejected.
	 */
	fun acceptsSize(width: Int, height: Int) = width > 0 && height > 0 && width.toLong() * height <= MAX_JPEG_PIXELS
	companion object {
		const val EMPTY_WAIT_MS = 1500L
		const val RETRY_INTERVAL_MS = 3000L
		const val MAX_JPEG_PIXELS = 16_000_000L
	}
}
