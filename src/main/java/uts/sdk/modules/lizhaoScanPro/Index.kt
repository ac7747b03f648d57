package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.isNaN
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import io.dcloud.uts.toString
import io.dcloud.uts.toString_number_nullable

fun decodeEmbeddedMultiCodeSelectionEvent(detailsJson: String): ScanMultiCodeSelectionEvent? {
	// A blank payload is rejected before JSON parsing is attempted.
	if (detailsJson.trim() == "") {
		return null
	}
	try {
		val parsed = JSON.parse(detailsJson)
		val source = readEmbeddedJsonObject(parsed) ?: return null
		val scannerId = readEmbeddedJsonString(source, "scannerId")
		val timestamp = readEmbeddedJsonNumber(source, "timestamp")
		val selectionId = readEmbeddedJsonString(source, "selectionId")
		// Only the exact token "true" marks the event as frozen, and an empty token rejects the
		// event.
		val frozenToken = readEmbeddedJsonBooleanToken(source, "frozen")
		val coordinateSpace = readEmbeddedJsonString(source, "coordinateSpace")
		val unit = readEmbeddedJsonString(source, "unit")
		val viewWidth = readEmbeddedJsonNumber(source, "viewWidth")
		val viewHeight = readEmbeddedJsonNumber(source, "viewHeight")
		val candidatesValue = source.get("candidates")
		if (
			scannerId == null ||
			scannerId.trim() == "" ||
			timestamp == null ||
			timestamp < 0 ||
			selectionId == null ||
			selectionId.trim() == "" ||
			frozenToken == "" ||
			coordinateSpace != "component" ||
			(unit != "px" && unit != "pt") ||
			viewWidth == null ||
			viewWidth < 0 ||
			viewHeight == null ||
			viewHeight < 0 ||
			!UTSArray.isArray(candidatesValue)
		) {
			return null
		}
		val candidatesSource = candidatesValue as UTSArray<Any?>
		val candidates = UTSArray<ScanMultiCodeCandidate>()
		var index: Number = 0
		while (index < candidatesSource.length) {
			// Decoding is all or nothing: one malformed candidate rejects the whole event instead
			// of being skipped.
			val candidateSource = readEmbeddedJsonObject(candidatesSource[index]) ?: return null
			val id = readEmbeddedJsonString(candidateSource, "id")
			val value = readEmbeddedJsonString(candidateSource, "value")
			val format = readEmbeddedJsonString(candidateSource, "format")
			val rawType = readEmbeddedJsonString(candidateSource, "rawType")
			val bounds = readEmbeddedRect(candidateSource.get("bounds"), false)
			val center = readEmbeddedPoint(candidateSource.get("center"), false)
			val cornerPoints = readEmbeddedNumberArray(candidateSource.get("cornerPoints"), 8)
			val normalizedBounds = readEmbeddedRect(candidateSource.get("normalizedBounds"), true)
			val normalizedCenter = readEmbeddedPoint(candidateSource.get("normalizedCenter"), true)
			if (
				id == null ||
				id.trim() == "" ||
				value == null ||
				value.trim() == "" ||
				format == null ||
				!isEmbeddedScanFormat(format) ||
				rawType == null ||
				bounds == null ||
				center == null ||
				cornerPoints == null ||
				normalizedBounds == null ||
				normalizedCenter == null
			) {
				return null
			}
			candidates.push(ScanMultiCodeCandidate(id, value, format, rawType, bounds, center, cornerPoints, normalizedBounds, normalizedCenter))
			index = index + 1
		}
		val isFrozen = frozenToken == "true"
		// A frozen event must have a positive view size and at least one candidate, while an
		// unfrozen one may report zero size and an empty list.
		if (isFrozen && (viewWidth <= 0 || viewHeight <= 0 || numberEquals(candidates.length, 0))) {
			return null
		}
		// unit cannot be null here because the check above admits only "px" or "pt".
		return ScanMultiCodeSelectionEvent(scannerId, timestamp, selectionId, isFrozen, "component", unit!!, viewWidth, viewHeight, candidates)
	} catch (e: Throwable) {
		return null
	}
}

val scannerStates: Map<String, AndroidScannerState> = Map<String, AndroidScannerState>()

val activeScanTasks: Map<String, ActiveScanTask> = Map<String, ActiveScanTask>()

var activeScanTaskGeneration: Number = 0

var albumPickOperationGeneration: Number = 0

var activeAlbumPickOperationToken: Number = 0

val albumPickRequestCode: Int = 0x6A

val nativeResultsItemSeparator = ""

val nativeResultsFieldSeparator = ""

var pendingAlbumPickTask: PendingAlbumPickTask? = null

var lifecycleHookInstalled: Boolean = false

var albumActivityResultHookInstalled: Boolean = false

/**
 * Null or blank ids map to "default", and ids are trimmed, so " a " and "a" share the same state
 * entry.
 */
fun scannerIdOrDefault(value: String?): String {
	if (value == null) {
		return "default"
	}
	val normalized = value.trim()
	if (normalized == "") {
		return "default"
	}
	return normalized
}

fun resolveShowScanFrame(options: AndroidScanOptionsNormalized): Boolean {
	// Null counts as shown, and only an explicit false hides the frame.
	return options.showScanFrame != false
}

fun resolveShowMaskOverlay(options: AndroidScanOptionsNormalized): Boolean {
	return options.showMaskOverlay != false
}

fun resolveContinuousIntervalMs(options: AndroidScanOptionsNormalized): Number {
	// A missing, zero or negative interval all become 0, so -50 gives 0.
	if (options.continuousIntervalMs == null || options.continuousIntervalMs!! <= 0) {
		return 0
	}
	return options.continuousIntervalMs!!
}

fun resolveMinBarcodeLength(options: AndroidScanOptionsNormalized): Number {
	// A missing, zero or negative length all become 0.
	if (options.minBarcodeLength == null || options.minBarcodeLength!! <= 0) {
		return 0
	}
	return options.minBarcodeLength!!
}

fun getAndroidDynamicField(source: Any?, key: String): Any? {
	if (source != null && UTSAndroid.`typeof`(source) == "object") {
		try {
			// A null from the direct lookup also falls through to the JSON round trip, so a key
			// holding null gets a second attempt.
			val resolved = (source as UTSJSONObject)[key]
			if (resolved != null) {
				return resolved
			}
		} catch (e: Throwable) {}
		// Values that are not a UTSJSONObject are read through a JSON round trip.
		try {
			val sourceJson = JSON.stringify(source)
			// These serialized forms carry no fields, so no lookup is attempted on them.
			if (sourceJson == "undefined" || sourceJson == "" || sourceJson == "null") {
				return null
			}
			val objectValue = JSON.parseObject(sourceJson)
			if (objectValue != null) {
				return objectValue[key]
			}
		} catch (e: Throwable) {}
	}
	return null
}

fun androidDynamicString(source: Any?, key: String): String? {
	val value = getAndroidDynamicField(source, key)
	if (value == null) {
		return null
	}
	// Numbers are rendered in base 10, so a numeric field still reads as a string.
	return value.toString_number_nullable(10)
}

fun androidDynamicNumber(source: Any?, key: String): Number? {
	val value = getAndroidDynamicField(source, key)
	if (value == null) {
		return null
	}
	if (UTSAndroid.`typeof`(value) == "number") {
		return value as Number
	}
	// Non-number values are parsed as text, so "12.5" gives 12.5 and text with no leading number
	// gives null.
	val parsed = parseFloat(value.toString_number_nullable(10))
	if (isNaN(parsed)) {
		return null
	}
	return parsed
}

fun androidDynamicBoolean(source: Any?, key: String): Boolean? {
	val value = getAndroidDynamicField(source, key)
	if (value == null) {
		return null
	}
	if (UTSAndroid.`typeof`(value) == "boolean") {
		return value as Boolean
	}
	// Only the tokens "true" and "false" convert, so values such as "1" or "yes" give null.
	val token = value.toString_number_nullable(10)
	if (token == "true") {
		return true
	}
	if (token == "false") {
		return false
	}
	return null
}

fun androidAnyCallback(source: Any?, key: String): ((Any?) -> Unit)? {
	val value = getAndroidDynamicField(source, key)
	if (value == null) {
		return null
	}
	try {
		// Kotlin cannot check the parameter type of a function cast at runtime, so a callback of
		// the wrong shape fails only when it is invoked.
		return value as (Any?) -> Unit
	} catch (e: Throwable) {
		return null
	}
}

fun androidFailCallback(source: Any?, key: String): ((ScanFail) -> Unit)? {
	val value = getAndroidDynamicField(source, key)
	if (value == null) {
		return null
	}
	try {
		return value as (ScanFail) -> Unit
	} catch (e: Throwable) {
		return null
	}
}

fun androidOverlayCallback(source: Any?, key: String): ((Any?) -> Unit)? {
	val value = getAndroidDynamicField(source, key)
	if (value == null) {
		return null
	}
	try {
		return value as (Any?) -> Unit
	} catch (e: Throwable) {
		return null
	}
}

fun androidResultCallback(source: Any?, key: String): ((ScanFrameResult) -> Unit)? {
	val value = getAndroidDynamicField(source, key)
	if (value == null) {
		return null
	}
	try {
		return value as (ScanFrameResult) -> Unit
	} catch (e: Throwable) {
		return null
	}
}

/**
 * Null items and blank tokens are dropped and the rest are trimmed, so ["qr", " ", null] gives
 * ["qr"]. An empty result gives null, not an empty list.
 */
fun normalizeAndroidFormatsOption(value: Any?): UTSArray<String>? {
	if (!UTSArray.isArray(value)) {
		return null
	}
	val list = UTSArray<String>()
	for (item in value as UTSArray<Any?>) {
		if (item != null) {
			val token = item.toString(10).trim()
			if (token != "") {
				list.push(token)
			}
		}
	}
	if (list.length > 0) {
		return list
	}
	return null
}

fun normalizeAndroidUiTextConfig(source: Any?): ScanUiTextConfig? {
	val tipIcon = androidDynamicString(source, "tipIcon")
	val tipText = androidDynamicString(source, "tipText")
	val closeIcon = androidDynamicString(source, "closeIcon")
	val closeText = androidDynamicString(source, "closeText")
	val albumIcon = androidDynamicString(source, "albumIcon")
	val albumText = androidDynamicString(source, "albumText")
	val torchIcon = androidDynamicString(source, "torchIcon")
	val torchOnText = androidDynamicString(source, "torchOnText")
	val torchOffText = androidDynamicString(source, "torchOffText")
	val torchUnsupportedText = androidDynamicString(source, "torchUnsupportedText")
	// When no field is set, null is returned, so callers see one absent config instead of an
	// object of nulls.
	if (
		tipIcon == null &&
		tipText == null &&
		closeIcon == null &&
		closeText == null &&
		albumIcon == null &&
		albumText == null &&
		torchIcon == null &&
		torchOnText == null &&
		torchOffText == null &&
		torchUnsupportedText == null
	) {
		return null
	}
	return ScanUiTextConfig(tipIcon, tipText, closeIcon, closeText, albumIcon, albumText, torchIcon, torchOnText, torchOffText, torchUnsupportedText)
}

fun normalizeAndroidUiImageItem(source: Any?): ScanUiImageItem? {
	val src = androidDynamicString(source, "src")
	// An item without a non-blank src is dropped even if its size or tint is given.
	if (src == null || src.trim() == "") {
		return null
	}
	return ScanUiImageItem(src, androidDynamicNumber(source, "width"), androidDynamicNumber(source, "height"), androidDynamicString(source, "tintColor"))
}

fun normalizeAndroidUiImageConfig(source: Any?): ScanUiImageConfig? {
	val tip = normalizeAndroidUiImageItem(getAndroidDynamicField(source, "tip"))
	val close = normalizeAndroidUiImageItem(getAndroidDynamicField(source, "close"))
	val album = normalizeAndroidUiImageItem(getAndroidDynamicField(source, "album"))
	val torchOn = normalizeAndroidUiImageItem(getAndroidDynamicField(source, "torchOn"))
	val torchOff = normalizeAndroidUiImageItem(getAndroidDynamicField(source, "torchOff"))
	val torchUnsupported = normalizeAndroidUiImageItem(getAndroidDynamicField(source, "torchUnsupported"))
	if (tip == null && close == null && album == null && torchOn == null && torchOff == null && torchUnsupported == null) {
		return null
	}
	return ScanUiImageConfig(tip, close, album, torchOn, torchOff, torchUnsupported)
}

fun normalizeAndroidUiOffset(source: Any?): ScanUiOffset? {
	val x = androidDynamicNumber(source, "x")
	val y = androidDynamicNumber(source, "y")
	if (x == null && y == null) {
		return null
	}
	return ScanUiOffset(x, y)
}

fun normalizeAndroidUiElementLayout(source: Any?): ScanUiElementLayout? {
	val container = normalizeAndroidUiOffset(getAndroidDynamicField(source, "containerOffset"))
	val icon = normalizeAndroidUiOffset(getAndroidDynamicField(source, "iconOffset"))
	val text = normalizeAndroidUiOffset(getAndroidDynamicField(source, "textOffset"))
	if (container == null && icon == null && text == null) {
		return null
	}
	return ScanUiElementLayout(container, icon, text)
}

fun normalizeAndroidUiLayoutConfig(source: Any?): ScanUiLayoutConfig? {
	val close = normalizeAndroidUiElementLayout(getAndroidDynamicField(source, "close"))
	val album = normalizeAndroidUiElementLayout(getAndroidDynamicField(source, "album"))
	val continuous = normalizeAndroidUiElementLayout(getAndroidDynamicField(source, "continuous"))
	val torch = normalizeAndroidUiElementLayout(getAndroidDynamicField(source, "torch"))
	val tip = normalizeAndroidUiElementLayout(getAndroidDynamicField(source, "tip"))
	if (close == null && album == null && continuous == null && torch == null && tip == null) {
		return null
	}
	return ScanUiLayoutConfig(close, album, continuous, torch, tip)
}

fun normalizeAndroidScanFrameStyle(source: Any?): ScanFrameStyle? {
	val widthRatio = androidDynamicNumber(source, "widthRatio")
	val heightRatio = androidDynamicNumber(source, "heightRatio")
	val topRatio = androidDynamicNumber(source, "topRatio")
	val cornerRadius = androidDynamicNumber(source, "cornerRadius")
	val showCorners = androidDynamicBoolean(source, "showCorners")
	val borderColor = androidDynamicString(source, "borderColor")
	val cornerColor = androidDynamicString(source, "cornerColor")
	if (
		widthRatio == null &&
		heightRatio == null &&
		topRatio == null &&
		cornerRadius == null &&
		showCorners == null &&
		borderColor == null &&
		cornerColor == null
	) {
		return null
	}
	return ScanFrameStyle(widthRatio, heightRatio, topRatio, cornerRadius, showCorners, borderColor, cornerColor)
}
