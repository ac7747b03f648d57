/*
 * Decides when multi-code results must wait because another, independent code may be in view.
 * observe takes timestamped frames with the current primary result; once an independent candidate
 * has been seen (hasHeld), a primary is confirmed only after a steady run, and unknown drops that
 * run. shouldWait and confirms read the state, and reset returns to the start.
 */
package uts.lizhaoscanpro.android

class ScanMultiCodePendingPolicy {
	var confirmedPrimary: String? = null
		private set
	var hasHeld = false
		private set
	private var holding = false
	private var observationEpoch = ""
	private var lastObservedAt = -1L
	private var clearPrimary: String? = null
	private var clearFrames = 0
	private var clearStartedAt = -1L

	fun unknown() {
		clearPrimary = null
		clearFrames = 0
		clearStartedAt = -1L
		confirmedPrimary = null
		if (hasHeld) holding = true
	}

	fun observe(capturedAt: Long, now: Long, epoch: String, primary: String?, independentPotential: Boolean): Boolean {
		// Frames older than the last one, from the future or over 750 ms old are ignored and
		// return false.
		if (capturedAt <= lastObservedAt || capturedAt > now || now - capturedAt > MAX_AGE_MS) return false
		// A new epoch or a gap over 750 ms drops the current run.
		if (observationEpoch != epoch || (lastObservedAt >= 0 && capturedAt - lastObservedAt > MAX_AGE_MS)) unknown()
		observationEpoch = epoch
		lastObservedAt = capturedAt
		if (primary == null) { unknown(); return true }
		if (independentPotential) { hasHeld = true; unknown(); return true }
		if (!hasHeld) return true
		if (clearPrimary != primary) {
			clearPrimary = primary
			clearFrames = 0
			clearStartedAt = capturedAt
			confirmedPrimary = null
			holding = true
		}
		// The same primary must be seen for at least 3 frames spanning MAX_AGE_MS before it is confirmed.
		clearFrames += 1
		// Frames at 0, 400 and 800 confirm on the third (span 800); frames at 0, 300 and 600 stay
		// held.
		if (clearFrames >= 3 && capturedAt - clearStartedAt >= MAX_AGE_MS) {
			holding = false
			confirmedPrimary = primary
		}
		return true
	}

	/**
	 * Never waits until an independent candidate has been seen.
	 */
	fun shouldWait(now: Long) = hasHeld && (holding || confirmedPrimary == null || now < lastObservedAt || now - lastObservedAt > MAX_AGE_MS)
	/**
	 * Confirms only the most recently observed frame.
	 */
	fun confirms(primary: String, capturedAt: Long, now: Long) = !shouldWait(now) && confirmedPrimary == primary && capturedAt == lastObservedAt
	fun reset() {
		hasHeld = false; holding = false; observationEpoch = ""; lastObservedAt = -1; unknown()
	}

	companion object { const val MAX_AGE_MS = 750L }
}
