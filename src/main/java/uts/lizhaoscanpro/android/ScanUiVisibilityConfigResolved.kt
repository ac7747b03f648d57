/*
 * Resolved on/off flags for scan screen elements; every flag defaults to true, so any flag left
 * unset keeps that element shown.
 */
package uts.lizhaoscanpro.android

internal data class ScanUiVisibilityConfigResolved(
	val showCloseButton: Boolean = true,
	val showAlbumButton: Boolean = true,
	val showTorchButton: Boolean = true,
	val showContinuousButton: Boolean = true,
	val showTip: Boolean = true,
	val showFocusIndicator: Boolean = true,
	val showMaskOverlay: Boolean = true,
	val showScanFrameBorder: Boolean = true,
	val showScanFrameCorners: Boolean = true,
	val showScanLine: Boolean = true
)
