/*
 * Mutable record of one scan's state: the scanner id, a generation number, normalized options, and
 * five boolean flags that all start false unless the caller passes them.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ActiveScanTask (
	@JsonNotNull
	var scannerId: String,
	@JsonNotNull
	var generation: Number,
	@JsonNotNull
	var options: AndroidScanOptionsNormalized,
	@JsonNotNull
	var cameraPermissionPending: Boolean = false,
	@JsonNotNull
	var overlayEventsEnabled: Boolean = false,
	@JsonNotNull
	var onResultReleased: Boolean = false,
	@JsonNotNull
	var onErrorReleased: Boolean = false,
	@JsonNotNull
	var onOverlayEventReleased: Boolean = false,
) : UTSObject() {
}
