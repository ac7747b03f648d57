/*
 * Optional styling for multi-code markers. Every property defaults to null, so a caller can set
 * any subset.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

open class ScanMultiCodeMarkerStyle(
	var backgroundColor: String? = null,
	var foregroundColor: String? = null,
	var borderColor: String? = null,
	var size: Number? = null,
	var cornerRadius: Number? = null
) : UTSObject()
