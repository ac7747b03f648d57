/*
 * Groups the candidates of one multi-code selection with the scanner id, selection id, timestamp
 * and a frozen flag, plus the coordinate space, unit and view size that the candidate positions
 * refer to.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * frozen is the only field with a default (false), so every other field must be passed.
 */
open class ScanMultiCodeSelectionEvent(
	@field:JsonNotNull
	var scannerId: kotlin.String,
	@field:JsonNotNull
	var timestamp: Number,
	@field:JsonNotNull
	var selectionId: kotlin.String,
	@field:JsonNotNull
	var frozen: Boolean = false,
	@field:JsonNotNull
	var coordinateSpace: kotlin.String,
	@field:JsonNotNull
	var unit: kotlin.String,
	@field:JsonNotNull
	var viewWidth: Number,
	@field:JsonNotNull
	var viewHeight: Number,
	@field:JsonNotNull
	var candidates: UTSArray<ScanMultiCodeCandidate>
) : UTSObject()
