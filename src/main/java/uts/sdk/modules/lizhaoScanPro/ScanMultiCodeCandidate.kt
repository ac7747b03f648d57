/*
 * Describes one detected code in a multi-code scan: its decoded value, format and position, with
 * bounds and center also given in normalized form.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Every field is non-nullable and marked JsonNotNull. cornerPoints is a flat list of numbers
 * rather than point objects.
 */
open class ScanMultiCodeCandidate(
	@field:JsonNotNull
	var id: kotlin.String,
	@field:JsonNotNull
	var value: kotlin.String,
	@field:JsonNotNull
	var format: kotlin.String,
	@field:JsonNotNull
	var rawType: kotlin.String,
	@field:JsonNotNull
	var bounds: ScanRect,
	@field:JsonNotNull
	var center: ScanPoint,
	@field:JsonNotNull
	var cornerPoints: UTSArray<Number>,
	@field:JsonNotNull
	var normalizedBounds: ScanRect,
	@field:JsonNotNull
	var normalizedCenter: ScanPoint
) : UTSObject()
