/*
 * Pairs a list of native scan results with the Long time they were seen.
 */
package uts.lizhaoscanpro.android

internal data class WarmupLinearFrame(
	val results: List<NativeScanResult>,
	val seenAt: Long,
)
