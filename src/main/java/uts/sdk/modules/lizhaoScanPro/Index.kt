/*
 * Bridges script-side scan calls to a native scanner view on Android. Dynamic option objects are
 * normalized field by field into AndroidScanOptionsNormalized. startScanByAndroid claims a scanner
 * id, records per-id settings in scannerStates and a generation-stamped ActiveScanTask in
 * activeScanTasks, asks for camera permission and then opens ScanCaptureNative. Native result,
 * error and capture callbacks build ScanFrameResult frames, filter them by the requested formats
 * and hand them to guarded invokers, which first check that the task is still current. Album
 * picking is one global pending operation with its own token, finished by an activity-result hook
 * that is installed once. The module-level maps and flags are shared by all calls, and an
 * activity-destroy hook clears them.
 */
package uts.sdk.modules.lizhaoScanPro

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.isNaN
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import io.dcloud.uts.split
import io.dcloud.uts.toString
import io.dcloud.uts.toString_number_nullable
import uts.lizhaoscanpro.android.ScanCaptureNative

/**
 * Parses a multi-code selection event from JSON and returns either a fully validated event or
 * null, never partial data. Every field is read through the readEmbedded helpers and checked
 * before any candidate is built.
 */
fun decodeEmbeddedMultiCodeSelectionEvent(detailsJson: String): ScanMultiCodeSelectionEvent? {
	// Blank or whitespace-only input returns null before JSON.parse is attempted.
	if (detailsJson.trim() == "") {
		return null
	}
	// Any exception thrown by parsing or by the casts below reaches the catch at the end, which
	// also returns null, so callers only have to handle the null case.
	try {
		val parsed = JSON.parse(detailsJson)
		val source = readEmbeddedJsonObject(parsed) ?: return null
		val scannerId = readEmbeddedJsonString(source, "scannerId")
		val timestamp = readEmbeddedJsonNumber(source, "timestamp")
		val selectionId = readEmbeddedJsonString(source, "selectionId")
		val frozenToken = readEmbeddedJsonBooleanToken(source, "frozen")
		val coordinateSpace = readEmbeddedJsonString(source, "coordinateSpace")
		val unit = readEmbeddedJsonString(source, "unit")
		val viewWidth = readEmbeddedJsonNumber(source, "viewWidth")
		val viewHeight = readEmbeddedJsonNumber(source, "viewHeight")
		val candidatesValue = source.get("candidates")
		// Rejects the event when an id is blank, the timestamp or either view size is missing or
		// negative, coordinateSpace is not exactly "component", unit is neither "px" nor "pt", the
		// frozen token is empty, or candidates is not an array. A view size of zero passes this
		// check; the frozen rule further down is what rejects it.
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
		// The cast depends on the UTSArray.isArray check above; remove that check and a non-array
		// would throw here and fall into the null-returning catch.
		val candidatesSource = candidatesValue as UTSArray<Any?>
		val candidates = UTSArray<ScanMultiCodeCandidate>()
		var index: Number = 0
		while (index < candidatesSource.length) {
			// A single candidate that is not an object rejects the whole event; it is not skipped.
			val candidateSource = readEmbeddedJsonObject(candidatesSource[index]) ?: return null
			val id = readEmbeddedJsonString(candidateSource, "id")
			val value = readEmbeddedJsonString(candidateSource, "value")
			val format = readEmbeddedJsonString(candidateSource, "format")
			val rawType = readEmbeddedJsonString(candidateSource, "rawType")
			val bounds = readEmbeddedRect(candidateSource.get("bounds"), false)
			val center = readEmbeddedPoint(candidateSource.get("center"), false)
			// The corner point list is requested with the count 8. The boolean passed to
			// readEmbeddedRect and readEmbeddedPoint is false for bounds and center and true for
			// their normalized counterparts.
			val cornerPoints = readEmbeddedNumberArray(candidateSource.get("cornerPoints"), 8)
			val normalizedBounds = readEmbeddedRect(candidateSource.get("normalizedBounds"), true)
			val normalizedCenter = readEmbeddedPoint(candidateSource.get("normalizedCenter"), true)
			// A candidate needs a non-blank id and value, a format accepted by
			// isEmbeddedScanFormat and every geometry field. rawType is only checked for null, so
			// an empty rawType is kept.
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
		// Only the exact token "true" makes the event frozen; any other non-empty token counts as
		// not frozen.
		val isFrozen = frozenToken == "true"
		// Example: frozen with viewWidth 0, or frozen with no candidates, returns null. A
		// non-frozen event with an empty candidate list is still returned.
		if (isFrozen && (viewWidth <= 0 || viewHeight <= 0 || numberEquals(candidates.length, 0))) {
			return null
		}
		// unit!! cannot fail here, because the check above only lets "px" or "pt" through.
		// coordinateSpace is passed as the literal it was required to equal.
		return ScanMultiCodeSelectionEvent(scannerId, timestamp, selectionId, isFrozen, "component", unit!!, viewWidth, viewHeight, candidates)
	} catch (e: Throwable) {
		return null
	}
}

/**
 * Per-scanner-id settings. ensureState creates an entry on first use; clearScannerRuntime deletes
 * one, and the activity-destroy hook clears them all.
 */
val scannerStates: Map<String, AndroidScannerState> = Map<String, AndroidScannerState>()

/**
 * At most one task per scanner id. Native callbacks compare the stored task's generation with
 * their own, so a replaced or deleted entry turns their late callbacks into no-ops.
 */
val activeScanTasks: Map<String, ActiveScanTask> = Map<String, ActiveScanTask>()

/**
 * Incremented once per startScanByAndroid that gets past its early checks. The new value becomes
 * the task generation, so two starts on the same id never share a generation.
 */
var activeScanTaskGeneration: Number = 0

/**
 * Incremented only when launchAlbumPicker registers a new pick. Its value becomes that pick's
 * operationToken, so tokens start at 1 and never repeat within the process.
 */
var albumPickOperationGeneration: Number = 0

/**
 * Token of the pick in flight, or 0 when there is none. launchAlbumPicker sets it, and
 * finishAlbumPickOperation and the destroy hook reset it to 0.
 */
var activeAlbumPickOperationToken: Number = 0

/**
 * Passed to startActivityForResult and compared in the activity-result hook, which ignores results
 * that carry any other request code.
 */
val albumPickRequestCode: Int = 0x6A

/** 多码结果载荷的条目分隔符与字段分隔符（与原生侧 RESULTS_ITEM_SEPARATOR / RESULTS_FIELD_SEPARATOR 一致）。 */
val nativeResultsItemSeparator = "\u001F"

val nativeResultsFieldSeparator = "\u001E"

/**
 * The single album pick waiting for a result. While it is non-null, launchAlbumPicker answers with
 * "album picker busy" instead of starting another pick.
 */
var pendingAlbumPickTask: PendingAlbumPickTask? = null

/**
 * Guard so installLifecycleHook registers its handler only once. The destroy handler does not
 * reset this flag.
 */
var lifecycleHookInstalled: Boolean = false

/**
 * Guard so the activity-result handler is registered only once per process.
 */
var albumActivityResultHookInstalled: Boolean = false

/**
 * Example: " cam1 " becomes "cam1", while null or "  " becomes "default", so an unnamed scanner
 * shares the "default" entry in both maps.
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

/**
 * Only an explicit false hides the frame; null or true shows it.
 */
fun resolveShowScanFrame(options: AndroidScanOptionsNormalized): Boolean {
	return options.showScanFrame != false
}

/**
 * Same rule as the scan frame: only an explicit false hides the mask.
 */
fun resolveShowMaskOverlay(options: AndroidScanOptionsNormalized): Boolean {
	return options.showMaskOverlay != false
}

/**
 * A null, zero or negative interval becomes 0. Example: -5 gives 0, and 300 gives 300.
 */
fun resolveContinuousIntervalMs(options: AndroidScanOptionsNormalized): Number {
	if (options.continuousIntervalMs == null || options.continuousIntervalMs!! <= 0) {
		return 0
	}
	return options.continuousIntervalMs!!
}

/**
 * A null, zero or negative minimum becomes 0; positive values pass through unchanged.
 */
fun resolveMinBarcodeLength(options: AndroidScanOptionsNormalized): Number {
	if (options.minBarcodeLength == null || options.minBarcodeLength!! <= 0) {
		return 0
	}
	return options.minBarcodeLength!!
}

/**
 * Reads one key from a dynamic value. Non-objects, such as a string or number source, give null.
 * An object is first indexed as a UTSJSONObject; if that cast throws or the key is null, the value
 * is stringified and reparsed as a JSON object and read again. All errors are swallowed, and null
 * is returned.
 */
fun getAndroidDynamicField(source: Any?, key: String): Any? {
	if (source != null && UTSAndroid.`typeof`(source) == "object") {
		try {
			// A null result here does not return yet; control falls through to the JSON round
			// trip, which may still find the key.
			val resolved = (source as UTSJSONObject)[key]
			if (resolved != null) {
				return resolved
			}
		} catch (e: Throwable) {}
		// Values that are not a UTSJSONObject are read through a JSON round trip.
		try {
			val sourceJson = JSON.stringify(source)
			// These are the stringify results that cannot be parsed back into an object, so they
			// count as a missing field.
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

/**
 * A non-string value is converted with radix 10, so a numeric field still comes back as a string.
 */
fun androidDynamicString(source: Any?, key: String): String? {
	val value = getAndroidDynamicField(source, key)
	if (value == null) {
		return null
	}
	return value.toString_number_nullable(10)
}

/**
 * Numbers are returned as they are; anything else is converted to a string and run through
 * parseFloat. Example: "1.5" gives 1.5, and "abc" gives NaN, which becomes null.
 */
fun androidDynamicNumber(source: Any?, key: String): Number? {
	val value = getAndroidDynamicField(source, key)
	if (value == null) {
		return null
	}
	if (UTSAndroid.`typeof`(value) == "number") {
		return value as Number
	}
	val parsed = parseFloat(value.toString_number_nullable(10))
	if (isNaN(parsed)) {
		return null
	}
	return parsed
}

/**
 * Accepts a real boolean, or the exact strings "true" and "false". Any other value, such as "1",
 * "yes" or "TRUE", gives null, and the caller treats that as unset.
 */
fun androidDynamicBoolean(source: Any?, key: String): Boolean? {
	val value = getAndroidDynamicField(source, key)
	if (value == null) {
		return null
	}
	if (UTSAndroid.`typeof`(value) == "boolean") {
		return value as Boolean
	}
	val token = value.toString_number_nullable(10)
	if (token == "true") {
		return true
	}
	if (token == "false") {
		return false
	}
	return null
}

/**
 * The cast to a function type only checks that the value is a one-argument function; the parameter
 * type is not verified until it is called. A non-function value makes the cast throw, and the
 * catch turns that into null.
 */
fun androidAnyCallback(source: Any?, key: String): ((Any?) -> Unit)? {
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

/**
 * Same lookup and cast pattern, typed for callbacks that receive a ScanFail.
 */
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

/**
 * Same lookup and cast pattern, used for the overlay event callback.
 */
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

/**
 * Same lookup and cast pattern, typed for the per-frame result callback.
 */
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
 * Keeps the non-null items, converted to strings and trimmed, and drops blanks. Example:
 * ["qrCode", null, " ", "ean13"] gives ["qrCode", "ean13"]. Names are not validated here;
 * normalizeAndroidFormats does that. An empty outcome is null, so callers keep the formats they
 * already had.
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

/**
 * Returns null only when all ten text fields are absent. Otherwise the config keeps each field
 * nullable, and open reads each one through a safe call.
 */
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

/**
 * An item without a non-blank src is dropped as a whole, even if width, height or tint are given.
 */
fun normalizeAndroidUiImageItem(source: Any?): ScanUiImageItem? {
	val src = androidDynamicString(source, "src")
	if (src == null || src.trim() == "") {
		return null
	}
	return ScanUiImageItem(src, androidDynamicNumber(source, "width"), androidDynamicNumber(source, "height"), androidDynamicString(source, "tintColor"))
}

/**
 * Each slot is normalized on its own; the config is null only when all six slots dropped out.
 */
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

/**
 * An offset counts as present when either coordinate is given; the other coordinate stays null.
 */
fun normalizeAndroidUiOffset(source: Any?): ScanUiOffset? {
	val x = androidDynamicNumber(source, "x")
	val y = androidDynamicNumber(source, "y")
	if (x == null && y == null) {
		return null
	}
	return ScanUiOffset(x, y)
}

/**
 * Null unless at least one of the container, icon or text offsets is present.
 */
fun normalizeAndroidUiElementLayout(source: Any?): ScanUiElementLayout? {
	val container = normalizeAndroidUiOffset(getAndroidDynamicField(source, "containerOffset"))
	val icon = normalizeAndroidUiOffset(getAndroidDynamicField(source, "iconOffset"))
	val text = normalizeAndroidUiOffset(getAndroidDynamicField(source, "textOffset"))
	if (container == null && icon == null && text == null) {
		return null
	}
	return ScanUiElementLayout(container, icon, text)
}

/**
 * Collects the per-element layouts. This object is later serialized by resolveUiLayoutConfigJson,
 * so fields set to null here reach that JSON as null or not at all.
 */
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

/**
 * Null only when none of the seven style fields is set; ratios and colors are not range-checked
 * here.
 */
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

// Top-level helpers for the scanner module: option normalisation, guarded callback
// invocation, error-code mapping and the scanner state registry.

fun normalizeAndroidUiVisibilityConfig(source: Any?): ScanUiVisibilityConfig? {
    val showCloseButton = androidDynamicBoolean(source, "showCloseButton")
    val showAlbumButton = androidDynamicBoolean(source, "showAlbumButton")
    val showTorchButton = androidDynamicBoolean(source, "showTorchButton")
    val showContinuousButton = androidDynamicBoolean(source, "showContinuousButton")
    val showTip = androidDynamicBoolean(source, "showTip")
    val showFocusIndicator = androidDynamicBoolean(source, "showFocusIndicator")
    val showMaskOverlay = androidDynamicBoolean(source, "showMaskOverlay")
    val showScanFrameBorder = androidDynamicBoolean(source, "showScanFrameBorder")
    val showScanFrameCorners = androidDynamicBoolean(source, "showScanFrameCorners")
    val showScanLine = androidDynamicBoolean(source, "showScanLine")
    // Each flag stays nullable, so an unset flag can be told apart from an explicit false. The
    // config is null only when all ten flags are absent.
    if (showCloseButton == null &&
        showAlbumButton == null &&
        showTorchButton == null &&
        showContinuousButton == null &&
        showTip == null &&
        showFocusIndicator == null &&
        showMaskOverlay == null &&
        showScanFrameBorder == null &&
        showScanFrameCorners == null &&
        showScanLine == null
    ) {
        return null
    }
    return ScanUiVisibilityConfig(
        showCloseButton = showCloseButton,
        showAlbumButton = showAlbumButton,
        showTorchButton = showTorchButton,
        showContinuousButton = showContinuousButton,
        showTip = showTip,
        showFocusIndicator = showFocusIndicator,
        showMaskOverlay = showMaskOverlay,
        showScanFrameBorder = showScanFrameBorder,
        showScanFrameCorners = showScanFrameCorners,
        showScanLine = showScanLine
    )
}

/**
 * Null unless at least one color, size or corner radius is given; the result is serialized later
 * by resolveMultiCodeMarkerStyleJson.
 */
fun normalizeAndroidMultiCodeMarkerStyle(source: Any?): ScanMultiCodeMarkerStyle? {
    val backgroundColor = androidDynamicString(source, "backgroundColor")
    val foregroundColor = androidDynamicString(source, "foregroundColor")
    val borderColor = androidDynamicString(source, "borderColor")
    val size = androidDynamicNumber(source, "size")
    val cornerRadius = androidDynamicNumber(source, "cornerRadius")
    if (backgroundColor == null && foregroundColor == null && borderColor == null && size == null && cornerRadius == null) {
        return null
    }
    return ScanMultiCodeMarkerStyle(
        backgroundColor = backgroundColor,
        foregroundColor = foregroundColor,
        borderColor = borderColor,
        size = size,
        cornerRadius = cornerRadius
    )
}

/**
 * enabled is kept as given; startScanByAndroid only emits overlay events when it is exactly true
 * and an onOverlayEvent callback exists.
 */
fun normalizeAndroidOverlayConfig(source: Any?): OverlayConfig? {
    val enabled = androidDynamicBoolean(source, "enabled")
    val htmlUrl = androidDynamicString(source, "htmlUrl")
    val bridgeName = androidDynamicString(source, "bridgeName")
    val userAgentSuffix = androidDynamicString(source, "userAgentSuffix")
    if (enabled == null && htmlUrl == null && bridgeName == null && userAgentSuffix == null) {
        return null
    }
    return OverlayConfig(
        enabled = enabled,
        htmlUrl = htmlUrl,
        bridgeName = bridgeName,
        userAgentSuffix = userAgentSuffix
    )
}

/**
 * Only cameraMessage is read in this file, by permissionDeniedMessage; the other fields are
 * carried along unchanged.
 */
fun normalizeAndroidPermissionRationale(source: Any?): PermissionRationale? {
    val cameraTitle = androidDynamicString(source, "cameraTitle")
    val cameraMessage = androidDynamicString(source, "cameraMessage")
    val albumTitle = androidDynamicString(source, "albumTitle")
    val albumMessage = androidDynamicString(source, "albumMessage")
    if (cameraTitle == null && cameraMessage == null && albumTitle == null && albumMessage == null) {
        return null
    }
    return PermissionRationale(
        cameraTitle = cameraTitle,
        cameraMessage = cameraMessage,
        albumTitle = albumTitle,
        albumMessage = albumMessage
    )
}

/**
 * When callbackOptions is given, every callback is taken from it, even one that is null there.
 * Without it, callbacks are read from the dynamic object. Data fields always come from options,
 * through the same string, number and boolean readers, so a mistyped value becomes null rather
 * than throwing.
 */
fun normalizeAndroidScanOptions(
    options: Any?,
    callbackOptions: ScanOptions? = null
): AndroidScanOptionsNormalized {
    return AndroidScanOptionsNormalized(
        enableDiagnostics = androidDynamicBoolean(options, "enableDiagnostics"),
        scannerId = androidDynamicString(options, "scannerId"),
        onError = if (callbackOptions != null) callbackOptions.onError else androidFailCallback(options, "onError"),
        onOverlayEvent = if (callbackOptions != null) callbackOptions.onOverlayEvent else androidOverlayCallback(options, "onOverlayEvent"),
        success = if (callbackOptions != null) callbackOptions.success else androidAnyCallback(options, "success"),
        fail = if (callbackOptions != null) callbackOptions.fail else androidFailCallback(options, "fail"),
        complete = if (callbackOptions != null) callbackOptions.complete else androidAnyCallback(options, "complete"),
        formats = normalizeAndroidFormatsOption(getAndroidDynamicField(options, "formats")),
        minBarcodeLength = androidDynamicNumber(options, "minBarcodeLength"),
        returnAllResults = androidDynamicBoolean(options, "returnAllResults"),
        enableMultiCodeSelection = androidDynamicBoolean(options, "enableMultiCodeSelection"),
        multiCodeDetectionWaitMs = androidDynamicNumber(options, "multiCodeDetectionWaitMs"),
        captureOnSuccess = androidDynamicBoolean(options, "captureOnSuccess"),
        continuous = androidDynamicBoolean(options, "continuous"),
        continuousIntervalMs = androidDynamicNumber(options, "continuousIntervalMs"),
        showContinuousToggle = androidDynamicBoolean(options, "showContinuousToggle"),
        enableAlbum = androidDynamicBoolean(options, "enableAlbum"),
        enableTorch = androidDynamicBoolean(options, "enableTorch"),
        zoomRatio = androidDynamicNumber(options, "zoomRatio"),
        autoZoom = androidDynamicBoolean(options, "autoZoom"),
        nearFocusLock = androidDynamicBoolean(options, "nearFocusLock"),
        showScanFrame = androidDynamicBoolean(options, "showScanFrame"),
        showMaskOverlay = androidDynamicBoolean(options, "showMaskOverlay"),
        scanFrameStyle = normalizeAndroidScanFrameStyle(getAndroidDynamicField(options, "scanFrameStyle")),
        scanLineColor = androidDynamicString(options, "scanLineColor"),
        tipText = androidDynamicString(options, "tipText"),
        uiTextConfig = normalizeAndroidUiTextConfig(getAndroidDynamicField(options, "uiTextConfig")),
        uiImageConfig = normalizeAndroidUiImageConfig(getAndroidDynamicField(options, "uiImageConfig")),
        uiLayoutConfig = normalizeAndroidUiLayoutConfig(getAndroidDynamicField(options, "uiLayoutConfig")),
        uiVisibilityConfig = normalizeAndroidUiVisibilityConfig(getAndroidDynamicField(options, "uiVisibilityConfig")),
        multiCodeMarkerStyle = normalizeAndroidMultiCodeMarkerStyle(getAndroidDynamicField(options, "multiCodeMarkerStyle")),
        showActionCapsuleBackground = androidDynamicBoolean(options, "showActionCapsuleBackground"),
        beepOnScan = androidDynamicBoolean(options, "beepOnScan"),
        vibrateOnScan = androidDynamicBoolean(options, "vibrateOnScan"),
        overlayConfig = normalizeAndroidOverlayConfig(getAndroidDynamicField(options, "overlayConfig")),
        permissionRationale = normalizeAndroidPermissionRationale(getAndroidDynamicField(options, "permissionRationale")),
        onResult = if (callbackOptions != null) callbackOptions.onResult else androidResultCallback(options, "onResult")
    )
}

/**
 * Serializes the layout config for the native side; a stringify error or a blank result becomes
 * null.
 */
fun resolveUiLayoutConfigJson(options: AndroidScanOptionsNormalized): String? {
    if (options.uiLayoutConfig == null) {
        return null
    }
    return try {
        val raw = JSON.stringify(options.uiLayoutConfig)
        if (raw == null || raw.trim() == "") null else raw
    } catch (_: Throwable) {
        null
    }
}

/**
 * Same serialization rule as the layout config, applied to the scan frame style.
 */
fun resolveScanFrameStyleJson(options: AndroidScanOptionsNormalized): String? {
    if (options.scanFrameStyle == null) {
        return null
    }
    return try {
        val raw = JSON.stringify(options.scanFrameStyle)
        if (raw == null || raw.trim() == "") null else raw
    } catch (_: Throwable) {
        null
    }
}

/**
 * Returns the entry for the id, creating and storing it on first use so later calls get the same
 * object. An existing entry's formats are normalized again on every fetch. A new entry starts with
 * formats ["all"]; the remaining constructor values are positional defaults.
 */
fun ensureState(scannerId: String): AndroidScannerState {
    val state = scannerStates.get(scannerId)
    if (state != null) {
        state.formats = normalizeAndroidFormats(state.formats)
        return state
    }
    val created = AndroidScannerState(
        false,
        false,
        0,
        false,
        0,
        normalizeAndroidFormats(_uA(
            "all"
        )),
        false,
        false,
        false,
        1,
        false
    )
    scannerStates.set(scannerId, created)
    return created
}

/**
 * Removing the state and the task before releasing means callbacks that arrive later fail their
 * generation check. The next ensureState call builds a fresh state.
 */
fun clearScannerRuntime(scannerId: String) {
    scannerStates.delete(scannerId)
    activeScanTasks.delete(scannerId)
    releaseFullScreenScanner(scannerId)
}

/**
 * One ScanFailImpl is sent to onError, fail and complete in that order. Each call is guarded on
 * its own, so one that throws does not stop the ones after it.
 */
fun fireFail(
    errCode: Number,
    details: Any? = null,
    onError: ((ScanFail) -> Unit)? = null,
    fail: ((ScanFail) -> Unit)? = null,
    complete: ((Any) -> Unit)? = null
) {
    val payload = ScanFailImpl(errCode, details)
    safeInvokeFailCallback("onError", payload, onError)
    safeInvokeFailCallback("fail", payload, fail)
    safeInvokeAnyCallback("complete", complete, payload)
}

/**
 * The same payload reaches success and then complete; each call is guarded separately.
 */
fun fireSuccess(payload: Any, success: ((Any) -> Unit)? = null, complete: ((Any) -> Unit)? = null) {
    safeInvokeAnyCallback("success", success, payload)
    safeInvokeAnyCallback("complete", complete, payload)
}

// Detects errors raised when a callback has already been released by the host runtime.
fun isReleasedCallbackError(error: Any): Boolean {
    // The text is lowercased first, so "Callback was RELEASED" matches. The English test needs
    // both words to appear; either one alone returns false.
    val text = error.toString().lowercase()
    if (text.indexOf("回调函数已释放") >= 0) {
        return true
    }
    return text.indexOf("callback") >= 0 && text.indexOf("released") >= 0
}

/**
 * A released callback only logs a warning; any other throwable is logged with its tag. Nothing
 * propagates to the caller.
 */
fun safeInvokeAnyCallback(tag: String, callback: ((Any) -> Unit)? = null, payload: Any? = null) {
    if (callback == null) {
        return
    }
    try {
        callback.invoke(payload!!)
    } catch (error: Throwable) {
        if (isReleasedCallbackError(error)) {
            console.warn("[lizhao-scan-pro] callback released: ${tag}")
            return
        }
        console.error("[lizhao-scan-pro] callback invoke error: ${tag}", error)
    }
}

/**
 * Same guard as safeInvokeAnyCallback, typed for ScanFail payloads.
 */
fun safeInvokeFailCallback(tag: String, payload: ScanFail, callback: ((ScanFail) -> Unit)? = null) {
    if (callback == null) {
        return
    }
    try {
        callback.invoke(payload)
    } catch (error: Throwable) {
        if (isReleasedCallbackError(error)) {
            console.warn("[lizhao-scan-pro] callback released: ${tag}")
            return
        }
        console.error("[lizhao-scan-pro] callback invoke error: ${tag}", error)
    }
}

/**
 * Once the runtime reports onResult as released, the flag stays set on this task, and later frames
 * skip the call. Other errors are logged on every frame and do not set the flag.
 */
fun invokeResultCallback(task: ActiveScanTask, frame: ScanFrameResult) {
    if (task.onResultReleased || task.options.onResult == null) {
        return
    }
    try {
        task.options.onResult!!.invoke(frame)
    } catch (error: Throwable) {
        if (isReleasedCallbackError(error)) {
            task.onResultReleased = true
            console.warn("[lizhao-scan-pro] callback released: onResult")
            return
        }
        console.error("[lizhao-scan-pro] callback invoke error: onResult", error)
    }
}

/**
 * Same latch as the result callback, kept in the task's own flag for overlay events.
 */
fun invokeOverlayEventCallback(task: ActiveScanTask, event: Any) {
    if (task.onOverlayEventReleased || task.options.onOverlayEvent == null) {
        return
    }
    try {
        task.options.onOverlayEvent!!.invoke(event)
    } catch (error: Throwable) {
        if (isReleasedCallbackError(error)) {
            task.onOverlayEventReleased = true
            console.warn("[lizhao-scan-pro] callback released: onOverlayEvent")
            return
        }
        console.error("[lizhao-scan-pro] callback invoke error: onOverlayEvent", error)
    }
}

/**
 * Same latch for onError. Scan paths call this first and then call fireFail with onError set to
 * null, so onError is not called twice.
 */
fun invokeErrorCallback(task: ActiveScanTask, err: ScanFail) {
    if (task.onErrorReleased || task.options.onError == null) {
        return
    }
    try {
        task.options.onError!!.invoke(err)
    } catch (error: Throwable) {
        if (isReleasedCallbackError(error)) {
            task.onErrorReleased = true
            console.warn("[lizhao-scan-pro] callback released: onError")
            return
        }
        console.error("[lizhao-scan-pro] callback invoke error: onError", error)
    }
}

/**
 * The prefix checks run before the substring checks, so "9010013: ..." keeps its code. Otherwise
 * the first match wins: "permission denied, abort" gives 9010002 rather than 9010008, "User
 * cancelled" gives 9010008, and unmatched text gives 9010004.
 */
fun resolveErrorCode(details: String): Number {
    if (details.startsWith("9010013:")) {
        return 9010013
    }
    if (details.startsWith("9010009:")) {
        return 9010009
    }
    val lower = details.lowercase()
    if (lower.indexOf("permission denied") >= 0) {
        return 9010002
    }
    if (lower.indexOf("cancel") >= 0 || lower.indexOf("abort") >= 0) {
        return 9010008
    }
    if (lower.indexOf("activity unavailable") >= 0) {
        return 9010010
    }
    return 9010004
}

/**
 * The dependency text produced by normalizeNativeErrorDetails is checked first, so it gives
 * 9010004 whatever else the text contains. Album permission maps to 9010003 here, where camera
 * errors use 9010002, and unmatched text gives 9010006.
 */
fun resolveAlbumErrorCode(details: String): Number {
    val lower = details.lowercase()
    if (lower.indexOf("android native dependency missing") >= 0) {
        return 9010004
    }
    if (lower.indexOf("permission denied") >= 0) {
        return 9010003
    }
    if (lower.indexOf("cancel") >= 0 || lower.indexOf("abort") >= 0) {
        return 9010008
    }
    if (lower.indexOf("activity unavailable") >= 0) {
        return 9010010
    }
    if (lower.indexOf("invalid options") >= 0) {
        return 9010009
    }
    return 9010006
}

// Rewrites class-loading failures of CameraX / ML Kit into a hint about the custom base.
fun normalizeNativeErrorDetails(details: String): String {
    val lower = details.lowercase()
    // Example: "java.lang.NoClassDefFoundError: ..." lowercases to a match and is wrapped in the
    // rebuild hint. Text with none of these fragments comes back unchanged.
    if (lower.indexOf("failed resolution of: landroidx/camera") >= 0 ||
        lower.indexOf("noclassdeffounderror") >= 0 ||
        lower.indexOf("classnotfoundexception") >= 0 ||
        lower.indexOf("androidx/camera/") >= 0 ||
        lower.indexOf("com/google/mlkit/") >= 0 ||
        lower.indexOf("com/google/android/gms/tasks/") >= 0
    ) {
        return "android native dependency missing: ${details}, self scanner requires CameraX + MLKit in custom base, rebuild and reinstall custom base"
    }
    return details
}

/**
 * Builds the comma-separated list sent to native code. Each entry goes through
 * normalizeAndroidFormat, and blank entries are skipped. Example: [" qrCode ", "", "foo"] gives
 * "qrCode,__invalid__".
 */
fun joinFormats(formats: UTSArray<String>): String {
  var merged = ""
  var i = 0
  while (i < formats.length) {
    val format = normalizeAndroidFormat(formats[i])
    if (format == "") {
      i++
      continue
    }
    if (merged.length > 0) {
      merged += ","
    }
    merged += format
    i++
  }
  return merged
}

/**
 * Matching is case-sensitive after trimming. Blank and "all" pass through, known names are kept,
 * and anything else, including "QRCODE", becomes "__invalid__".
 */
fun normalizeAndroidFormat(format: String): String {
  val raw = format.trim()
  if (raw == "" || raw == "all") {
    return raw
  }
  when (raw) {
    "qrCode", "dataMatrix", "pdf417", "aztec", "code128", "code39", "code93", "ean13", "ean8", "upcA", "upcE", "codabar", "itf" -> return raw
  }
  return "__invalid__"
}

/**
 * "all" anywhere returns ["all"] at once, even after an invalid name, so ["foo", "all"] gives
 * ["all"]. An empty or all-blank list also gives ["all"]. Otherwise any invalid name collapses the
 * whole list, so ["foo", "qrCode"] gives ["__invalid__"].
 */
fun normalizeAndroidFormats(formats: UTSArray<String>): UTSArray<String> {
  val normalized = UTSArray<String>()
  var i = 0
  while (i < formats.length) {
    val format = normalizeAndroidFormat(formats[i])
    if (format == "all") {
      return _uA("all")
    }
    if (format != "") {
      normalized.push(format)
    }
    i++
  }
  if (numberEquals(normalized.length, 0)) {
    return _uA("all")
  }
  if (normalized.indexOf("__invalid__") >= 0) {
    return _uA("__invalid__")
  }
  return normalized
}

fun matchesRequestedFormat(
  format: String,
  formats: UTSArray<String>
): Boolean {
  // An empty list or one that contains "all" accepts every format. That check runs before the
  // invalid check, so its order matters.
  if (numberEquals(formats.length, 0) || formats.indexOf("all") >= 0) {
    return true
  }
  // A list holding "__invalid__" accepts nothing, so filterFrameByRequestedFormats drops every
  // frame for that scanner.
  if (formats.indexOf("__invalid__") >= 0) {
    return false
  }
  // UPC-A and UPC-E are accepted interchangeably
  if (format == "upcA" || format == "upcE") {
    return formats.indexOf("upcA") >= 0 || formats.indexOf("upcE") >= 0
  }
  return formats.indexOf(format) >= 0
}

/**
 * The destroy handler empties both maps, drops the pending pick and zeroes its token before
 * calling destroyAll. The generation counters keep counting, so tasks from before the destroy
 * never match a later task.
 */
fun installLifecycleHook() {
  if (lifecycleHookInstalled) {
    return
  }
  lifecycleHookInstalled = true
  UTSAndroid.onAppActivityDestroy(fun() {
    activeScanTasks.clear()
    scannerStates.clear()
    pendingAlbumPickTask = null
    activeAlbumPickOperationToken = 0
    ScanCaptureNative.destroyAll()
  })
}

// A pick stays current only while its token is the active one and its owner still matches.
fun isCurrentAlbumPickOperation(task: PendingAlbumPickTask): Boolean {
  // The token check fails as soon as finishAlbumPickOperation resets the token to 0 or a newer
  // pick replaces it, so callbacks from an older pick are dropped.
  if (!numberEquals(activeAlbumPickOperationToken, task.operationToken)) {
    return false
  }
  if (!task.fromScanner) {
    return task.ownerTask == null
  }
  return task.ownerTask != null && task.ownerTask!!.scannerId == task.scannerId
}

/**
 * Calls finishAlbumTransition only for a current owner task, and only when no pick is pending and
 * the token is 0. After finishAlbumPickOperation has cleared both, that holds; early failures in
 * launchAlbumPicker reach it only when no other pick is pending.
 */
fun restoreAutoZoomAfterAlbum(ownerTask: ActiveScanTask?) {
  if (
    ownerTask == null ||
      !isCurrentActiveScanTask(ownerTask) ||
      pendingAlbumPickTask != null ||
      !numberEquals(activeAlbumPickOperationToken, 0)
  ) {
    return
  }
  ScanCaptureNative.finishAlbumTransition(ownerTask.scannerId)
}

/**
 * Each field is cleared only when it still holds this task's token, so finishing a stale pick
 * leaves a newer pick in place. The zoom restore runs last because it needs both fields cleared.
 */
fun finishAlbumPickOperation(task: PendingAlbumPickTask) {
  val pendingTask = pendingAlbumPickTask
  if (pendingTask != null && numberEquals(pendingTask.operationToken, task.operationToken)) {
    pendingAlbumPickTask = null
  }
  if (numberEquals(activeAlbumPickOperationToken, task.operationToken)) {
    activeAlbumPickOperationToken = 0
  }
  restoreAutoZoomAfterAlbum(task.ownerTask)
}

/**
 * Serializes the visibility flags for the native side; a null, blank or failing serialization
 * becomes null.
 */
fun resolveUiVisibilityConfigJson(options: AndroidScanOptionsNormalized): String? {
  if (options.uiVisibilityConfig == null) {
    return null
  }
  try {
    val payload = JSON.stringify(options.uiVisibilityConfig!!)
    if (payload == null) {
      return null
    }
    if (payload.trim() == "") {
      return null
    }
    return payload
  } catch (e: Throwable) {
    return null
  }
}

/**
 * Same serialization rule for the multi-code marker style.
 */
fun resolveMultiCodeMarkerStyleJson(options: AndroidScanOptionsNormalized): String? {
  if (options.multiCodeMarkerStyle == null) {
    return null
  }
  try {
    val payload = JSON.stringify(options.multiCodeMarkerStyle!!)
    if (payload == null) {
      return null
    }
    if (payload.trim() == "") {
      return null
    }
    return payload
  } catch (e: Throwable) {
    return null
  }
}

/**
 * Only a pick started for the same scanner id is finished. Once its token is cleared, a result
 * arriving later fails isCurrentAlbumPickOperation and is dropped.
 */
fun cancelPendingAlbumPickOperation(scannerId: String) {
  val pendingTask = pendingAlbumPickTask ?: return
  if (pendingTask.scannerId != scannerId) {
    return
  }
  finishAlbumPickOperation(pendingTask)
}

/**
 * A stale pick is finished without any callback. A scanner-owned pick reports only through the
 * owner's onError; ownerTask!! holds because isCurrentAlbumPickOperation requires an owner for
 * such picks. A direct pick gets the full onError, fail and complete chain. Every path ends in
 * finishAlbumPickOperation.
 */
fun invokeAlbumPickFailure(
  task: PendingAlbumPickTask,
  errCode: Number,
  details: String
) {
  if (!isCurrentAlbumPickOperation(task)) {
    finishAlbumPickOperation(task)
    return
  }
  if (task.fromScanner) {
    invokeErrorCallback(task.ownerTask!!, ScanFailImpl(errCode, details))
    finishAlbumPickOperation(task)
    return
  }
  fireFail(errCode, details, task.options.onError, task.options.fail, task.options.complete)
  finishAlbumPickOperation(task)
}

fun installAlbumActivityResultHook() {
  if (albumActivityResultHookInstalled) {
    return
  }
  albumActivityResultHookInstalled = true
  // Every result passes through the same gates in order: request code, pending task, current
  // token, result code, data URI, activity. Only then is decoding handed to native code with the
  // formats and result mode captured when the pick started.
  UTSAndroid.onAppActivityResult(fun(requestCodeValue: Number, resultCodeValue: Number, data: Intent?) {
    val requestCode = requestCodeValue.toInt()
    val resultCode = resultCodeValue.toInt()
    if (requestCode != albumPickRequestCode) {
      return
    }
    // A result with no pending task, for example after a cancel or an activity destroy, is
    // ignored.
    val pendingTask = pendingAlbumPickTask ?: return
    if (!isCurrentAlbumPickOperation(pendingTask)) {
      finishAlbumPickOperation(pendingTask)
      return
    }
    if (resultCode != Activity.RESULT_OK) {
      // Picks opened from the scanner's album button pass silentCancel true, so backing out of the
      // picker ends them without an error.
      if (pendingTask.silentCancel) {
        finishAlbumPickOperation(pendingTask)
        return
      }
      invokeAlbumPickFailure(pendingTask, 9010008, "album pick cancelled")
      return
    }
    if (data == null || data.data == null) {
      invokeAlbumPickFailure(pendingTask, 9010006, "album pick failed: image uri is empty")
      return
    }
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
      invokeAlbumPickFailure(pendingTask, 9010010, "activity unavailable")
      return
    }
    // The URI is passed on as a string together with the pick's formats CSV, minimum length,
    // feedback flags and result mode.
    val imageUri = data.data.toString()
    ScanCaptureNative.decodeImageFromUri(
      activity,
      pendingTask.scannerId,
      imageUri,
      pendingTask.formatsCsv,
      resolveMinBarcodeLength(pendingTask.options),
      pendingTask.options.beepOnScan == true,
      pendingTask.options.vibrateOnScan == true,
      pendingTask.returnAllResults,
      fun(value: String, format: String, rawType: String, resultsPayload: String) {
        // The pick may have been cancelled or replaced before this decode callback runs, so it
        // checks again before touching any state.
        if (!isCurrentAlbumPickOperation(pendingTask)) {
          finishAlbumPickOperation(pendingTask)
          return
        }
        if (pendingTask.fromScanner) {
          val ownerTask = pendingTask.ownerTask!!
          val state = ensureState(pendingTask.scannerId)
          val baseFrame = buildFrameResult(
            pendingTask.scannerId,
            value,
            format,
            rawType,
            resultsPayload,
            pendingTask.returnAllResults
          )
          // Filtering uses the formats saved on the pick task, not the scanner's current state.
          val filteredFrame = filterFrameByRequestedFormats(baseFrame, pendingTask.formats)
          if (filteredFrame == null) {
            // A filtered-out album image ends the pick quietly: only an overlay event is emitted,
            // and no error callback runs.
            emitOverlayEvent(ownerTask, "albumFormatFiltered", value)
            finishAlbumPickOperation(pendingTask)
            return
          }
          emitOverlayEvent(ownerTask, "albumRecognized", value)
          // The overlay callback just ran and may have called back into this module, so the pick
          // is checked again before the result is delivered.
          if (!isCurrentAlbumPickOperation(pendingTask)) {
            finishAlbumPickOperation(pendingTask)
            return
          }
          invokeResultCallback(ownerTask, filteredFrame)
          // Checked again after onResult for the same reason, so the single-shot stop below only
          // follows a result that was actually delivered.
          if (!isCurrentAlbumPickOperation(pendingTask)) {
            finishAlbumPickOperation(pendingTask)
            return
          }
          // The pick is finished before the scanner is stopped, which lets
          // restoreAutoZoomAfterAlbum see a cleared token while the owner task is still
          // registered.
          finishAlbumPickOperation(pendingTask)
          // A single-shot scanner stops once the album result has been delivered
          if (isCurrentActiveScanTask(ownerTask) && ownerTask.options.continuous != true) {
            state.running = false
            state.paused = false
            activeScanTasks.delete(pendingTask.scannerId)
            ScanCaptureNative.stop(pendingTask.scannerId)
          }
          return
        }
        // Direct picks build and filter the frame the same way, but a filtered-out frame ends the
        // pick without success, fail or complete.
        val baseFrame = buildFrameResult(
          pendingTask.scannerId,
          value,
          format,
          rawType,
          resultsPayload,
          pendingTask.returnAllResults
        )
        val frame = filterFrameByRequestedFormats(baseFrame, pendingTask.formats)
        if (frame == null) {
          finishAlbumPickOperation(pendingTask)
          return
        }
        // A throwaway task with generation -1 that exists only to route the frame through
        // invokeResultCallback's guard; it is never put in activeScanTasks.
        val ownerTask = ActiveScanTask(
          pendingTask.scannerId,
          -1,
          pendingTask.options,
          false,
          false,
          false,
          false,
          false
        )
        invokeResultCallback(ownerTask, frame)
        // The success and complete callbacks run after onResult, with the same filtered frame.
        fireSuccess(frame, pendingTask.options.success, pendingTask.options.complete)
        finishAlbumPickOperation(pendingTask)
      },
      fun(details: String) {
        if (!isCurrentAlbumPickOperation(pendingTask)) {
          finishAlbumPickOperation(pendingTask)
          return
        }
        val resolvedDetails = normalizeNativeErrorDetails(details)
        // Native error text is rewritten for missing dependencies first, so the album code mapping
        // sees the rewritten text.
        invokeAlbumPickFailure(pendingTask, resolveAlbumErrorCode(resolvedDetails), resolvedDetails)
      }
    )
  })
}

/**
 * The checks run in this order: stale owner (silent return), capture mode, hooks, format update,
 * activity, picker availability, busy. Only then is the pick registered and the chooser started.
 * The scanner state's formats and returnAllResults are updated before the later checks, so they
 * change even when the launch fails.
 */
fun launchAlbumPicker(
  scannerId: String,
  options: AndroidScanOptionsNormalized,
  ownerTask: ActiveScanTask? = null,
  silentCancel: Boolean = false
) {
  if (ownerTask != null && !isCurrentActiveScanTask(ownerTask)) {
    return
  }
  // Capture mode cannot use the album, so the request is refused with 9010009 through the
  // callbacks in the passed options.
  if (options.captureOnSuccess == true) {
    fireFail(9010009, "抓图模式不支持相册识别", options.onError, options.fail, options.complete)
    restoreAutoZoomAfterAlbum(ownerTask)
    return
  }
  val fromScanner = ownerTask != null
  installLifecycleHook()
  installAlbumActivityResultHook()
  val state = ensureState(scannerId)
  // A non-empty formats option replaces the state's list; either way the list is normalized again
  // before it is captured into the task.
  if (options.formats != null && options.formats!!.length > 0) {
    state.formats = normalizeAndroidFormats(options.formats!!)
  }
  state.formats = normalizeAndroidFormats(state.formats)
  state.returnAllResults = options.returnAllResults == true
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    if (ownerTask != null) {
      if (isCurrentActiveScanTask(ownerTask)) {
        invokeErrorCallback(ownerTask, ScanFailImpl(9010010, "activity unavailable"))
        // onError was already called through the release-aware invoker, so fireFail gets null for
        // it and only calls fail and complete.
        fireFail(9010010, "activity unavailable", null, ownerTask.options.fail, ownerTask.options.complete)
      }
    } else {
      fireFail(9010010, "activity unavailable", options.onError, options.fail, options.complete)
    }
    restoreAutoZoomAfterAlbum(ownerTask)
    return
  }
  val intent = Intent(Intent.ACTION_GET_CONTENT)
  intent.setType("image/*")
  intent.addCategory(Intent.CATEGORY_OPENABLE)
  // The chooser is checked with resolveActivity first, so a device without any image picker
  // reports 9010010 instead of throwing on launch.
  val chooser = Intent.createChooser(intent, "选择图片识别码")
  if (chooser.resolveActivity(activity.getPackageManager()) == null) {
    if (ownerTask != null) {
      if (isCurrentActiveScanTask(ownerTask)) {
        invokeErrorCallback(ownerTask, ScanFailImpl(9010010, "activity unavailable: no image picker"))
        fireFail(9010010, "activity unavailable: no image picker", null, ownerTask.options.fail, ownerTask.options.complete)
      }
    } else {
      fireFail(9010010, "activity unavailable: no image picker", options.onError, options.fail, options.complete)
    }
    restoreAutoZoomAfterAlbum(ownerTask)
    return
  }
  // A busy failure is reported to a current owner or to a direct caller. A scanner pick whose
  // owner is no longer current returns without any callback.
  if (pendingAlbumPickTask != null) {
    if (ownerTask != null && isCurrentActiveScanTask(ownerTask)) {
      invokeErrorCallback(ownerTask, ScanFailImpl(9010009, "album picker busy"))
      fireFail(9010009, "album picker busy", null, ownerTask.options.fail, ownerTask.options.complete)
    } else if (!fromScanner) {
      fireFail(9010009, "album picker busy", options.onError, options.fail, options.complete)
    }
    return
  }
  albumPickOperationGeneration += 1
  val task = PendingAlbumPickTask(
    albumPickOperationGeneration,
    ownerTask,
    scannerId,
    options,
    joinFormats(state.formats),
    state.formats,
    state.returnAllResults,
    fromScanner,
    silentCancel
  )
  // The token and the pending task are set before startActivityForResult, so the result hook can
  // find them whenever the result arrives.
  activeAlbumPickOperationToken = albumPickOperationGeneration
  pendingAlbumPickTask = task
  try {
    activity.startActivityForResult(chooser, albumPickRequestCode)
  } catch (error: Throwable) {
    // If the launch itself throws, the error text is reported with 9010010, and
    // invokeAlbumPickFailure finishes the pick.
    invokeAlbumPickFailure(task, 9010010, error.toString())
  }
}


/**
 * Builds an event object with type, scannerId and payload keys. Nothing is sent unless the task's
 * overlayEventsEnabled flag was set at start.
 */
fun emitOverlayEvent(task: ActiveScanTask, type: String, payload: Any?) {
    if (!task.overlayEventsEnabled) {
        return
    }
    val event = _uO(
        "type" to type,
        "scannerId" to task.scannerId,
        "payload" to payload
    )
    invokeOverlayEventCallback(task, event)
}

////////////////////// Android 权限/失败辅助 //////////////////////

fun normalizeScanFormat(format: String): String {
    // A blank format becomes "all". Example: a native result with format "" is labelled "all", and
    // a scanner that requested ["qrCode"] then filters it out, because "all" is not in that list.
    val normalized = format.trim()
    return if (normalized == "") "all" else normalized
}

/**
 * 构建单个结果项；格式名仅去除首尾空白，不做大小写转换。
 */
fun buildResultItem(value: String, format: String, rawType: String): ScanResultItem {
    return ScanResultItem(
        value = value,
        format = normalizeScanFormat(format),
        rawType = rawType
    )
}

/**
 * 解析多码场景下的原生载荷：条目以 nativeResultsItemSeparator 分隔，字段以 nativeResultsFieldSeparator
 * 分隔，依次为 value、format、rawType。载荷为空或没有可用条目时，退化为 fallback 单码。
 */
fun parseNativeResultItems(payload: String?, fallback: ScanResultItem): UTSArray<ScanResultItem> {
    val trimmed = payload?.trim() ?: ""
    if (trimmed == "") {
        return _uA(fallback)
    }
    val items = UTSArray<ScanResultItem>()
    // The untrimmed payload is split, and each row is trimmed on its own. Fields past the third
    // are ignored. Only the value is trimmed here; format is trimmed later by normalizeScanFormat,
    // and rawType is kept as it is.
    val rows = payload!!.split(nativeResultsItemSeparator)
    for (row in rows) {
        val normalizedRow = row.trim()
        if (normalizedRow == "") {
            continue
        }
        val fields = normalizedRow.split(nativeResultsFieldSeparator)
        // Rows with fewer than three fields are skipped rather than failing the whole payload.
        if (fields.length < 3) {
            continue
        }
        val value = fields[0].trim()
        val format = fields[1]
        val type = fields[2]
        if (value == "") {
            continue
        }
        items.push(buildResultItem(value, format, type))
    }
    // Example: "A␞QR␞x␟␞EAN␞y" (␟ = U+001F, ␞ = U+001E) yields one item, A, because the second
    // row has an empty value. If every row is dropped, the fallback is returned.
    return if (numberEquals(items.length, 0)) _uA(fallback) else items
}

/**
 * Mutates frame.results in place and returns the same frame. Example: results qrCode A and ean13 B
 * with formats ["ean13"] leave only B. When nothing matches, it logs a warning and returns null.
 */
fun filterFrameByRequestedFormats(frame: ScanFrameResult, formats: UTSArray<String>): ScanFrameResult? {
    val filtered = UTSArray<ScanResultItem>()
    for (item in frame.results) {
        if (matchesRequestedFormat(item.format, formats)) {
            filtered.push(item)
        }
    }
    if (numberEquals(filtered.length, 0)) {
        console.warn("[lizhao-scan-pro] android.formatFiltered")
        return null
    }
    frame.results = filtered
    return frame
}

/**
 * The frame index is incremented before filtering, so a frame that is later filtered out still
 * uses up an index. With returnAllResults false, the payload is ignored and only the primary item
 * is returned.
 */
fun buildFrameResult(scannerId: String, value: String, format: String, rawType: String, resultsPayload: String? = null, returnAllResults: Boolean = false): ScanFrameResult {
    val state = ensureState(scannerId)
    state.frameIndex += 1
    val primary = buildResultItem(value, format, rawType)
    val results = if (returnAllResults) {
        parseNativeResultItems(resultsPayload, primary)
    } else {
        _uA(primary)
    }
    return ScanFrameResult(
        scannerId = scannerId,
        timestamp = Date.now(),
        frameIndex = state.frameIndex,
        results = results
    )
}

/**
 * A non-blank custom camera message is used after trimming; otherwise the default English text is
 * returned.
 */
fun permissionDeniedMessage(options: AndroidScanOptionsNormalized): String {
    if (options.permissionRationale != null && options.permissionRationale!!.cameraMessage != null) {
        val message = options.permissionRationale!!.cameraMessage!!.trim()
        if (message != "") {
            return message
        }
    }
    return "camera permission denied"
}

/**
 * 判断某个扫描任务是否仍为当前活跃任务。重复 start/stop 后，旧任务可能晚于新任务返回权限结果。
 */
fun isCurrentActiveScanTask(task: ActiveScanTask): Boolean {
    val current = activeScanTasks.get(task.scannerId)
    // A missing entry also counts as not current, so a stopped or cleared scanner ignores late
    // callbacks.
    return current != null && numberEquals(current.generation, task.generation)
}

/**
 * Every path clears cameraPermissionPending first, so even a stale task never stays marked
 * pending. onGranted and the failure reports run only while the task is current. Each failure
 * clears the scanner runtime before calling onError, fail and complete.
 */
fun requestCameraPermission(task: ActiveScanTask, onGranted: () -> Unit) {
    val options = task.options
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        task.cameraPermissionPending = false
        if (isCurrentActiveScanTask(task)) {
            clearScannerRuntime(task.scannerId)
            fireFail(9010010, "activity unavailable", task.options.onError, task.options.fail, task.options.complete)
        }
        return
    }
    val permissions = _uA("android.permission.CAMERA")
    try {
        // When permission is already granted, onGranted runs immediately, inside this call.
        val granted = UTSAndroid.checkSystemPermissionGranted(activity, permissions)
        if (granted) {
            task.cameraPermissionPending = false
            if (isCurrentActiveScanTask(task)) {
                onGranted()
            }
            return
        }
        // Set while the OS prompt is open, so stopScanByAndroid reports pendingPermission.
        task.cameraPermissionPending = true
        UTSAndroid.requestSystemPermission(activity, permissions, { allSuccess, permissionResults ->
            task.cameraPermissionPending = false
            if (!isCurrentActiveScanTask(task)) {
                return@requestSystemPermission
            }
            // The permission dialog may take any amount of time, so the generation check above
            // decides whether this result still applies.
            if (allSuccess) {
                onGranted()
            } else {
                val message = permissionDeniedMessage(options)
                clearScannerRuntime(task.scannerId)
                fireFail(9010002, message, task.options.onError, task.options.fail, task.options.complete)
            }
        }, { doNotAskAgain, permissionResults ->
            task.cameraPermissionPending = false
            if (!isCurrentActiveScanTask(task)) {
                return@requestSystemPermission
            }
            // When the user chose not to be asked again, a fixed message is used and the custom
            // rationale text is ignored.
            val message = if (doNotAskAgain) "camera permission denied permanently" else permissionDeniedMessage(options)
            clearScannerRuntime(task.scannerId)
            fireFail(9010002, message, task.options.onError, task.options.fail, task.options.complete)
        })
    } catch (e: Throwable) {
        task.cameraPermissionPending = false
        if (isCurrentActiveScanTask(task)) {
            clearScannerRuntime(task.scannerId)
            fireFail(9010010, "camera permission request failed: ${e.toString()}", task.options.onError, task.options.fail, task.options.complete)
        }
    }
}

fun startScanByAndroid(options: Any?, callbackOptions: ScanOptions? = null) {
    val normalized = normalizeAndroidScanOptions(options, callbackOptions)
    // This combination is refused before any hook, claim or state change.
    val lockedResultMode = normalized.captureOnSuccess == true && normalized.enableMultiCodeSelection == true
    if (lockedResultMode) {
        fireFail(9010009, "抓图不能与多码选择同时开启", normalized.onError, normalized.fail, normalized.complete)
        return
    }
    installLifecycleHook()
    val scannerId = scannerIdOrDefault(normalized.scannerId)
    // The claim is made before any state is touched, so a refused id leaves the existing scanner
    // and its task as they were.
    val claimed = claimFullScreenScanner(scannerId)
    if (!claimed) {
        fireFail(9010011, "scanner id occupied", normalized.onError, normalized.fail, normalized.complete)
        return
    }
    val state = ensureState(scannerId)
    state.running = true
    state.paused = false
    // These fields are overwritten on every start. Formats are replaced only when a non-empty list
    // is given, and zoom only when it is positive, so otherwise the values from an earlier run on
    // the same id remain.
    state.continuous = normalized.continuous == true
    state.continuousIntervalMs = resolveContinuousIntervalMs(normalized)
    state.returnAllResults = normalized.returnAllResults == true
    state.enableMultiCodeSelection = normalized.enableMultiCodeSelection == true
    if (normalized.formats != null && normalized.formats!!.length > 0) {
        state.formats = normalizeAndroidFormats(normalized.formats!!)
    }
    state.formats = normalizeAndroidFormats(state.formats)
    if (normalized.zoomRatio != null && normalized.zoomRatio!! > 0) {
        state.zoomRatio = normalized.zoomRatio!!
    }
    state.nearFocusLock = normalized.nearFocusLock == true
    state.torchEnabled = normalized.enableTorch == true
    // The formats and result mode are captured now and passed to openFullScreenScanner, so the
    // result callbacks filter by the values in effect at start.
    val startupFormats = state.formats
    val returnAllResults = state.returnAllResults
    val enableMultiCodeSelection = state.enableMultiCodeSelection
    activeScanTaskGeneration += 1
    val taskGeneration = activeScanTaskGeneration
    val task = ActiveScanTask(
        scannerId = scannerId,
        generation = taskGeneration,
        options = normalized,
        overlayEventsEnabled = normalized.overlayConfig?.enabled == true && normalized.onOverlayEvent != null,
        cameraPermissionPending = false
    )
    // The task is registered before permission is requested, so a stop during the system prompt
    // can find it and see cameraPermissionPending.
    activeScanTasks.set(scannerId, task)
    // 仅在 overlay 事件开启时才会真正派发。
    if (normalized.overlayConfig != null && normalized.overlayConfig!!.enabled == true) {
        emitOverlayEvent(task, "overlayReady", normalized.overlayConfig!!.htmlUrl)
    }
    // onGranted may run within this call when permission is already granted, or later from the
    // permission callback.
    requestCameraPermission(task, {
        // 获得相机权限后启动原生扫码。
        openFullScreenScanner(task, scannerId, state, normalized, returnAllResults, enableMultiCodeSelection, startupFormats)
    })
}

/*
 * activeScanTasks is keyed by scannerId. Each callback acts only while the task stored under its
 * scannerId has the same generation, so callbacks from a session that was replaced or ended do
 * nothing.
 */

// Opens the native scanner for the task with the text, image and layout options, wires up the result,
// error, camera, album and captured-image callbacks, and then applies auto zoom.
private fun openFullScreenScanner(task: ActiveScanTask, scannerId: String, state: AndroidScannerState, normalized: AndroidScanOptionsNormalized, returnAllResults: Boolean, enableMultiCodeSelection: Boolean, requestedFormats: UTSArray<String>) {
    // Checked both before and after fetching the activity, and only a current task may open the
    // native scanner.
    if (!isCurrentActiveScanTask(task)) {
        return
    }
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        clearScannerRuntime(task.scannerId)
        fireFail(9010010, "activity unavailable", task.options.onError, task.options.fail, task.options.complete)
        return
    }
    if (!isCurrentActiveScanTask(task)) {
        return
    }
    // Arguments are passed by position, so adding or reordering one means changing the same
    // position in the receiving signature. The album button is enabled only when capture mode is
    // off, matching launchAlbumPicker's refusal.
    ScanCaptureNative.open(
        activity,
        scannerId,
        joinFormats(state.formats),
        state.continuous,
        state.continuousIntervalMs,
        resolveMinBarcodeLength(normalized),
        normalized.showContinuousToggle == true,
        normalized.beepOnScan == true,
        normalized.vibrateOnScan == true,
        state.torchEnabled,
        state.zoomRatio,
        normalized.scanLineColor,
        normalized.tipText,
        normalized.uiTextConfig?.tipIcon,
        normalized.uiTextConfig?.tipText,
        normalized.uiTextConfig?.closeIcon,
        normalized.uiTextConfig?.closeText,
        normalized.uiTextConfig?.albumIcon,
        normalized.uiTextConfig?.albumText,
        normalized.uiTextConfig?.torchIcon,
        normalized.uiTextConfig?.torchOnText,
        normalized.uiTextConfig?.torchOffText,
        normalized.uiTextConfig?.torchUnsupportedText,
        normalized.uiImageConfig?.tip?.src,
        normalized.uiImageConfig?.tip?.width,
        normalized.uiImageConfig?.tip?.height,
        normalized.uiImageConfig?.tip?.tintColor,
        normalized.uiImageConfig?.close?.src,
        normalized.uiImageConfig?.close?.width,
        normalized.uiImageConfig?.close?.height,
        normalized.uiImageConfig?.close?.tintColor,
        normalized.uiImageConfig?.album?.src,
        normalized.uiImageConfig?.album?.width,
        normalized.uiImageConfig?.album?.height,
        normalized.uiImageConfig?.album?.tintColor,
        normalized.uiImageConfig?.torchOn?.src,
        normalized.uiImageConfig?.torchOn?.width,
        normalized.uiImageConfig?.torchOn?.height,
        normalized.uiImageConfig?.torchOn?.tintColor,
        normalized.uiImageConfig?.torchOff?.src,
        normalized.uiImageConfig?.torchOff?.width,
        normalized.uiImageConfig?.torchOff?.height,
        normalized.uiImageConfig?.torchOff?.tintColor,
        normalized.uiImageConfig?.torchUnsupported?.src,
        normalized.uiImageConfig?.torchUnsupported?.width,
        normalized.uiImageConfig?.torchUnsupported?.height,
        normalized.uiImageConfig?.torchUnsupported?.tintColor,
        resolveUiLayoutConfigJson(normalized),
        normalized.showActionCapsuleBackground != false,
        normalized.enableAlbum == true && normalized.captureOnSuccess != true,
        resolveShowScanFrame(normalized),
        resolveShowMaskOverlay(normalized),
        resolveScanFrameStyleJson(normalized),
        resolveUiVisibilityConfigJson(normalized),
        resolveMultiCodeMarkerStyleJson(normalized),
        state.nearFocusLock,
        returnAllResults,
        enableMultiCodeSelection,
        normalized.multiCodeDetectionWaitMs,
        { value: String, format: String, rawType: String, resultsPayload: String? ->
            val currentTask = activeScanTasks[scannerId]
            // A frame for a stale generation is dropped. A frame removed by the format filter is
            // dropped silently, and the scanner keeps running even in single-shot mode.
            if (currentTask != null && numberEquals(currentTask.generation, task.generation)) {
                val frame = buildFrameResult(scannerId, value, format, rawType, resultsPayload, returnAllResults)
                val filteredFrame = filterFrameByRequestedFormats(frame, requestedFormats)
                if (filteredFrame == null) {
                    return@open
                }
                invokeResultCallback(task, filteredFrame)
                // onResult may have stopped or restarted this scanner, so the generation is
                // checked again before the single-shot teardown.
                val nextTask = activeScanTasks[scannerId]
                if (nextTask == null || !numberEquals(nextTask.generation, task.generation)) {
                    return@open
                }
                // In single-shot mode the first delivered frame marks the state stopped, removes
                // the task and releases the scanner id.
                if (task.options.continuous != true) {
                    val nextState = ensureState(scannerId)
                    nextState.running = false
                    nextState.paused = false
                    activeScanTasks.delete(scannerId)
                    releaseFullScreenScanner(scannerId)
                }
            }
        },
        { details: String ->
            val currentTask = activeScanTasks[scannerId]
            if (currentTask != null && numberEquals(currentTask.generation, task.generation)) {
                // The error code is resolved from the rewritten text, then reported to onError and
                // to fail and complete, with onError null in fireFail so it is not called twice.
                val normalizedErrorDetails = normalizeNativeErrorDetails(details)
                invokeErrorCallback(task, ScanFailImpl(resolveErrorCode(normalizedErrorDetails), normalizedErrorDetails))
                fireFail(resolveErrorCode(normalizedErrorDetails), normalizedErrorDetails, null, task.options.fail, task.options.complete)
                val nextTask = activeScanTasks[scannerId]
                if (nextTask == null || !numberEquals(nextTask.generation, task.generation)) {
                    return@open
                }
                // A native error always ends the session, continuous or not, but only if the error
                // callbacks did not already start a new one.
                val nextState = ensureState(scannerId)
                nextState.running = false
                nextState.paused = false
                activeScanTasks.delete(scannerId)
                releaseFullScreenScanner(scannerId)
            }
        },
        { type, payload ->
            startScanByAndroidCallback(scannerId, task, type, payload)
        },
        {
            if (!isCurrentActiveScanTask(task)) {
                return@open
            }
            // Album picks from the scanner's own button pass silentCancel true, so backing out of
            // the picker raises no error.
            launchAlbumPicker(scannerId, task.options, task, true)
        },
        normalized.captureOnSuccess == true,
        { value: String, format: String, rawType: String, resultsPayload: String?, imagePath: String, imageWidth: Number, imageHeight: Number ->
            val currentTask = activeScanTasks[scannerId]
            // For a stale generation the captured file is deleted at once and nothing is reported.
            if (currentTask != null && numberEquals(currentTask.generation, task.generation)) {
                val frame = buildFrameResult(scannerId, value, format, rawType, resultsPayload, returnAllResults)
                frame.imagePath = "file://" + imagePath
                frame.imageWidth = imageWidth
                frame.imageHeight = imageHeight
                val filteredFrame = filterFrameByRequestedFormats(frame, requestedFormats)
                // A capture removed by the format filter is deleted, because no callback will
                // receive its path.
                if (filteredFrame == null) {
                    java.io.File(imagePath).delete()
                    return@open
                }
                // The file is kept only when it was handed to a live onResult. If onResult is
                // missing, already released, or gets released during this call, the file is
                // deleted.
                if (task.options.onResult != null && task.onResultReleased != true) {
                    invokeResultCallback(task, filteredFrame)
                    if (task.onResultReleased == true) {
                        java.io.File(imagePath).delete()
                    }
                } else {
                    java.io.File(imagePath).delete()
                }

                val nextTask = activeScanTasks[scannerId]
                if (nextTask == null || !numberEquals(nextTask.generation, task.generation)) {
                    return@open
                }
                // Capture mode follows the same single-shot teardown as the plain result callback.
                if (task.options.continuous != true) {
                    val nextState = ensureState(scannerId)
                    nextState.running = false
                    nextState.paused = false
                    activeScanTasks.delete(scannerId)
                    releaseFullScreenScanner(scannerId)
                }
            } else {
                java.io.File(imagePath).delete()
            }
        },
        normalized.enableDiagnostics == true,
    )
    // Auto zoom is applied only after open, and only if the task is still current.
    if (isCurrentActiveScanTask(task)) {
        ScanCaptureNative.setAutoZoom(scannerId, normalized.autoZoom == true)
    }
}

// JS-facing wrappers that convert JSON option objects into native option objects and forward
// calls to the scanner entry points, plus the debug-trace and crash-report accessors.
fun pauseScanByAndroidByJs(options: ScanOptionsJSONObject): Unit {
    // Each callback is wrapped in a lambda that reads the JSON object's callback when called, so
    // an absent callback becomes a no-op and the wrapper itself is never null. Data fields are
    // copied unchanged.
    pauseScanByAndroid(ScanOptions(enableDiagnostics = options.enableDiagnostics, captureOnSuccess = options.captureOnSuccess, scannerId = options.scannerId, onError = { fail ->
        options.onError?.invoke(fail)
    }, onOverlayEvent = { result ->
        options.onOverlayEvent?.invoke(result)
    }, success = { result ->
        options.success?.invoke(result)
    }, fail = { fail ->
        options.fail?.invoke(fail)
    }, complete = { result ->
        options.complete?.invoke(result)
    }, formats = options.formats, minBarcodeLength = options.minBarcodeLength, returnAllResults = options.returnAllResults, enableMultiCodeSelection = options.enableMultiCodeSelection, multiCodeDetectionWaitMs = options.multiCodeDetectionWaitMs, continuous = options.continuous, continuousIntervalMs = options.continuousIntervalMs, showContinuousToggle = options.showContinuousToggle, enableAlbum = options.enableAlbum, enableTorch = options.enableTorch, zoomRatio = options.zoomRatio, autoZoom = options.autoZoom, nearFocusLock = options.nearFocusLock, showScanFrame = options.showScanFrame, showMaskOverlay = options.showMaskOverlay, scanFrameStyle = options.scanFrameStyle, scanLineColor = options.scanLineColor, tipText = options.tipText, uiTextConfig = options.uiTextConfig, uiImageConfig = options.uiImageConfig, uiLayoutConfig = options.uiLayoutConfig, uiVisibilityConfig = options.uiVisibilityConfig, multiCodeMarkerStyle = options.multiCodeMarkerStyle, showActionCapsuleBackground = options.showActionCapsuleBackground, beepOnScan = options.beepOnScan, vibrateOnScan = options.vibrateOnScan, overlayConfig = options.overlayConfig, permissionRationale = options.permissionRationale, onResult = { result ->
        options.onResult?.invoke(result)
    }));
}
/**
 * Same copy and wrap pattern as the pause wrapper, forwarded to resumeScanByAndroid.
 */
fun resumeScanByAndroidByJs(options: ScanOptionsJSONObject): Unit {
    resumeScanByAndroid(ScanOptions(enableDiagnostics = options.enableDiagnostics, captureOnSuccess = options.captureOnSuccess, scannerId = options.scannerId, onError = { fail ->
        options.onError?.invoke(fail)
    }, onOverlayEvent = { result ->
        options.onOverlayEvent?.invoke(result)
    }, success = { result ->
        options.success?.invoke(result)
    }, fail = { fail ->
        options.fail?.invoke(fail)
    }, complete = { result ->
        options.complete?.invoke(result)
    }, formats = options.formats, minBarcodeLength = options.minBarcodeLength, returnAllResults = options.returnAllResults, enableMultiCodeSelection = options.enableMultiCodeSelection, multiCodeDetectionWaitMs = options.multiCodeDetectionWaitMs, continuous = options.continuous, continuousIntervalMs = options.continuousIntervalMs, showContinuousToggle = options.showContinuousToggle, enableAlbum = options.enableAlbum, enableTorch = options.enableTorch, zoomRatio = options.zoomRatio, autoZoom = options.autoZoom, nearFocusLock = options.nearFocusLock, showScanFrame = options.showScanFrame, showMaskOverlay = options.showMaskOverlay, scanFrameStyle = options.scanFrameStyle, scanLineColor = options.scanLineColor, tipText = options.tipText, uiTextConfig = options.uiTextConfig, uiImageConfig = options.uiImageConfig, uiLayoutConfig = options.uiLayoutConfig, uiVisibilityConfig = options.uiVisibilityConfig, multiCodeMarkerStyle = options.multiCodeMarkerStyle, showActionCapsuleBackground = options.showActionCapsuleBackground, beepOnScan = options.beepOnScan, vibrateOnScan = options.vibrateOnScan, overlayConfig = options.overlayConfig, permissionRationale = options.permissionRationale, onResult = { result ->
        options.onResult?.invoke(result)
    }));
}
/**
 * Copies the scanner id and enabled flag, and wraps the five shared callbacks in the same way.
 */
fun setTorchEnabledByAndroidByJs(options: SetTorchEnabledOptionsJSONObject): Unit {
    setTorchEnabledByAndroid(SetTorchEnabledOptions(scannerId = options.scannerId, onError = { fail ->
        options.onError?.invoke(fail)
    }, onOverlayEvent = { result ->
        options.onOverlayEvent?.invoke(result)
    }, success = { result ->
        options.success?.invoke(result)
    }, fail = { fail ->
        options.fail?.invoke(fail)
    }, complete = { result ->
        options.complete?.invoke(result)
    }, enabled = options.enabled));
}
/**
 * Copies the scanner id and zoom ratio, and wraps the shared callbacks.
 */
fun setZoomRatioByAndroidByJs(options: SetZoomRatioOptionsJSONObject): Unit {
    setZoomRatioByAndroid(SetZoomRatioOptions(scannerId = options.scannerId, onError = { fail ->
        options.onError?.invoke(fail)
    }, onOverlayEvent = { result ->
        options.onOverlayEvent?.invoke(result)
    }, success = { result ->
        options.success?.invoke(result)
    }, fail = { fail ->
        options.fail?.invoke(fail)
    }, complete = { result ->
        options.complete?.invoke(result)
    }, zoomRatio = options.zoomRatio));
}
/**
 * Uses the full scan option set, because album scans read formats, result mode and feedback flags.
 */
fun pickImageAndScanByAndroidByJs(options: ScanOptionsJSONObject): Unit {
    pickImageAndScanByAndroid(ScanOptions(enableDiagnostics = options.enableDiagnostics, captureOnSuccess = options.captureOnSuccess, scannerId = options.scannerId, onError = { fail ->
        options.onError?.invoke(fail)
    }, onOverlayEvent = { result ->
        options.onOverlayEvent?.invoke(result)
    }, success = { result ->
        options.success?.invoke(result)
    }, fail = { fail ->
        options.fail?.invoke(fail)
    }, complete = { result ->
        options.complete?.invoke(result)
    }, formats = options.formats, minBarcodeLength = options.minBarcodeLength, returnAllResults = options.returnAllResults, enableMultiCodeSelection = options.enableMultiCodeSelection, multiCodeDetectionWaitMs = options.multiCodeDetectionWaitMs, continuous = options.continuous, continuousIntervalMs = options.continuousIntervalMs, showContinuousToggle = options.showContinuousToggle, enableAlbum = options.enableAlbum, enableTorch = options.enableTorch, zoomRatio = options.zoomRatio, autoZoom = options.autoZoom, nearFocusLock = options.nearFocusLock, showScanFrame = options.showScanFrame, showMaskOverlay = options.showMaskOverlay, scanFrameStyle = options.scanFrameStyle, scanLineColor = options.scanLineColor, tipText = options.tipText, uiTextConfig = options.uiTextConfig, uiImageConfig = options.uiImageConfig, uiLayoutConfig = options.uiLayoutConfig, uiVisibilityConfig = options.uiVisibilityConfig, multiCodeMarkerStyle = options.multiCodeMarkerStyle, showActionCapsuleBackground = options.showActionCapsuleBackground, beepOnScan = options.beepOnScan, vibrateOnScan = options.vibrateOnScan, overlayConfig = options.overlayConfig, permissionRationale = options.permissionRationale, onResult = { result ->
        options.onResult?.invoke(result)
    }));
}
/**
 * Passes the new format list through unchanged; normalization happens on the receiving side.
 */
fun setScanFormatsByAndroidByJs(options: SetScanFormatsOptionsJSONObject): Unit {
    setScanFormatsByAndroid(SetScanFormatsOptions(scannerId = options.scannerId, onError = { fail ->
        options.onError?.invoke(fail)
    }, onOverlayEvent = { result ->
        options.onOverlayEvent?.invoke(result)
    }, success = { result ->
        options.success?.invoke(result)
    }, fail = { fail ->
        options.fail?.invoke(fail)
    }, complete = { result ->
        options.complete?.invoke(result)
    }, formats = options.formats));
}
/**
 * Passes the payload through as it is, with the shared callbacks wrapped.
 */
fun postOverlayMessageByAndroidByJs(options: PostOverlayMessageOptionsJSONObject): Unit {
    postOverlayMessageByAndroid(PostOverlayMessageOptions(scannerId = options.scannerId, onError = { fail ->
        options.onError?.invoke(fail)
    }, onOverlayEvent = { result ->
        options.onOverlayEvent?.invoke(result)
    }, success = { result ->
        options.success?.invoke(result)
    }, fail = { fail ->
        options.fail?.invoke(fail)
    }, complete = { result ->
        options.complete?.invoke(result)
    }, payload = options.payload));
}
/**
 * Same full option conversion, forwarded to destroyScannerByAndroid.
 */
fun destroyScannerByAndroidByJs(options: ScanOptionsJSONObject): Unit {
    destroyScannerByAndroid(ScanOptions(enableDiagnostics = options.enableDiagnostics, captureOnSuccess = options.captureOnSuccess, scannerId = options.scannerId, onError = { fail ->
        options.onError?.invoke(fail)
    }, onOverlayEvent = { result ->
        options.onOverlayEvent?.invoke(result)
    }, success = { result ->
        options.success?.invoke(result)
    }, fail = { fail ->
        options.fail?.invoke(fail)
    }, complete = { result ->
        options.complete?.invoke(result)
    }, formats = options.formats, minBarcodeLength = options.minBarcodeLength, returnAllResults = options.returnAllResults, enableMultiCodeSelection = options.enableMultiCodeSelection, multiCodeDetectionWaitMs = options.multiCodeDetectionWaitMs, continuous = options.continuous, continuousIntervalMs = options.continuousIntervalMs, showContinuousToggle = options.showContinuousToggle, enableAlbum = options.enableAlbum, enableTorch = options.enableTorch, zoomRatio = options.zoomRatio, autoZoom = options.autoZoom, nearFocusLock = options.nearFocusLock, showScanFrame = options.showScanFrame, showMaskOverlay = options.showMaskOverlay, scanFrameStyle = options.scanFrameStyle, scanLineColor = options.scanLineColor, tipText = options.tipText, uiTextConfig = options.uiTextConfig, uiImageConfig = options.uiImageConfig, uiLayoutConfig = options.uiLayoutConfig, uiVisibilityConfig = options.uiVisibilityConfig, multiCodeMarkerStyle = options.multiCodeMarkerStyle, showActionCapsuleBackground = options.showActionCapsuleBackground, beepOnScan = options.beepOnScan, vibrateOnScan = options.vibrateOnScan, overlayConfig = options.overlayConfig, permissionRationale = options.permissionRationale, onResult = { result ->
        options.onResult?.invoke(result)
    }));
}
/**
 * Returns whatever getDebugTraceByAndroid returns, without copying.
 */
fun getDebugTraceByAndroidByJs(): UTSArray<String> {
    return getDebugTraceByAndroid();
}
/**
 * Forwards the clear request unchanged.
 */
fun clearDebugTraceByAndroidByJs(): Unit {
    clearDebugTraceByAndroid();
}
/**
 * Forwards to the Android crash-report getter.
 */
fun getCrashReportsByAndroidByJs(): UTSArray<String> {
    return getCrashReportsByAndroid();
}
/**
 * Forwards to the Android crash-report clear.
 */
fun clearCrashReportsByAndroidByJs(): Unit {
    clearCrashReportsByAndroid();
}
/**
 * Forwards to the iOS trace getter.
 */
fun getDebugTraceByIosByJs(): UTSArray<String> {
    return getDebugTraceByIos();
}
/**
 * Forwards to the iOS trace clear.
 */
fun clearDebugTraceByIosByJs(): Unit {
    clearDebugTraceByIos();
}
/**
 * Forwards to the iOS crash-report getter.
 */
fun getCrashReportsByIosByJs(): UTSArray<String> {
    return getCrashReportsByIos();
}
/**
 * Forwards to the iOS crash-report clear.
 */
fun clearCrashReportsByIosByJs(): Unit {
    clearCrashReportsByIos();
}
/**
 * A null options object is passed through as null, not converted into an empty ScanOptions.
 */
fun startScanByJs(options: ScanOptionsJSONObject?): Unit {
    val _options = options;
    startScan(if (_options != null) {
        ScanOptions(enableDiagnostics = _options.enableDiagnostics, captureOnSuccess = _options.captureOnSuccess, scannerId = _options.scannerId, onError = { fail ->
            _options.onError?.invoke(fail)
        }, onOverlayEvent = { result ->
            _options.onOverlayEvent?.invoke(result)
        }, success = { result ->
            _options.success?.invoke(result)
        }, fail = { fail ->
            _options.fail?.invoke(fail)
        }, complete = { result ->
            _options.complete?.invoke(result)
        }, formats = _options.formats, minBarcodeLength = _options.minBarcodeLength, returnAllResults = _options.returnAllResults, enableMultiCodeSelection = _options.enableMultiCodeSelection, multiCodeDetectionWaitMs = _options.multiCodeDetectionWaitMs, continuous = _options.continuous, continuousIntervalMs = _options.continuousIntervalMs, showContinuousToggle = _options.showContinuousToggle, enableAlbum = _options.enableAlbum, enableTorch = _options.enableTorch, zoomRatio = _options.zoomRatio, autoZoom = _options.autoZoom, nearFocusLock = _options.nearFocusLock, showScanFrame = _options.showScanFrame, showMaskOverlay = _options.showMaskOverlay, scanFrameStyle = _options.scanFrameStyle, scanLineColor = _options.scanLineColor, tipText = _options.tipText, uiTextConfig = _options.uiTextConfig, uiImageConfig = _options.uiImageConfig, uiLayoutConfig = _options.uiLayoutConfig, uiVisibilityConfig = _options.uiVisibilityConfig, multiCodeMarkerStyle = _options.multiCodeMarkerStyle, showActionCapsuleBackground = _options.showActionCapsuleBackground, beepOnScan = _options.beepOnScan, vibrateOnScan = _options.vibrateOnScan, overlayConfig = _options.overlayConfig, permissionRationale = _options.permissionRationale, onResult = { result ->
            _options.onResult?.invoke(result)
        });
    } else {
        null
    });
}
/**
 * Same named-argument conversion as the other scan wrappers, forwarded to stopScan.
 */
fun stopScanByJs(options: ScanOptionsJSONObject): Unit {
    stopScan(ScanOptions(enableDiagnostics = options.enableDiagnostics, captureOnSuccess = options.captureOnSuccess, scannerId = options.scannerId, onError = { fail ->
        options.onError?.invoke(fail)
    }, onOverlayEvent = { result ->
        options.onOverlayEvent?.invoke(result)
    }, success = { result ->
        options.success?.invoke(result)
    }, fail = { fail ->
        options.fail?.invoke(fail)
    }, complete = { result ->
        options.complete?.invoke(result)
    }, formats = options.formats, minBarcodeLength = options.minBarcodeLength, returnAllResults = options.returnAllResults, enableMultiCodeSelection = options.enableMultiCodeSelection, multiCodeDetectionWaitMs = options.multiCodeDetectionWaitMs, continuous = options.continuous, continuousIntervalMs = options.continuousIntervalMs, showContinuousToggle = options.showContinuousToggle, enableAlbum = options.enableAlbum, enableTorch = options.enableTorch, zoomRatio = options.zoomRatio, autoZoom = options.autoZoom, nearFocusLock = options.nearFocusLock, showScanFrame = options.showScanFrame, showMaskOverlay = options.showMaskOverlay, scanFrameStyle = options.scanFrameStyle, scanLineColor = options.scanLineColor, tipText = options.tipText, uiTextConfig = options.uiTextConfig, uiImageConfig = options.uiImageConfig, uiLayoutConfig = options.uiLayoutConfig, uiVisibilityConfig = options.uiVisibilityConfig, multiCodeMarkerStyle = options.multiCodeMarkerStyle, showActionCapsuleBackground = options.showActionCapsuleBackground, beepOnScan = options.beepOnScan, vibrateOnScan = options.vibrateOnScan, overlayConfig = options.overlayConfig, permissionRationale = options.permissionRationale, onResult = { result ->
        options.onResult?.invoke(result)
    }));
}

// 将 JS 侧传入的选项对象转换为原生选项，并逐个转发回调
fun pauseScanByJs(options: ScanOptionsJSONObject) {
    // Arguments here are positional, so their order must follow the ScanOptions constructor
    // exactly, unlike the named-argument wrappers above.
    pauseScan(ScanOptions(options.enableDiagnostics, options.captureOnSuccess, options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.formats, options.minBarcodeLength, options.returnAllResults, options.enableMultiCodeSelection, options.multiCodeDetectionWaitMs, options.continuous, options.continuousIntervalMs, options.showContinuousToggle, options.enableAlbum, options.enableTorch, options.zoomRatio, options.autoZoom, options.nearFocusLock, options.showScanFrame, options.showMaskOverlay, options.scanFrameStyle, options.scanLineColor, options.tipText, options.uiTextConfig, options.uiImageConfig, options.uiLayoutConfig, options.uiVisibilityConfig, options.multiCodeMarkerStyle, options.showActionCapsuleBackground, options.beepOnScan, options.vibrateOnScan, options.overlayConfig, options.permissionRationale, { result ->
        options.onResult?.invoke(result)
    }))
}

/**
 * Same positional conversion, forwarded to resumeScan.
 */
fun resumeScanByJs(options: ScanOptionsJSONObject) {
    resumeScan(ScanOptions(options.enableDiagnostics, options.captureOnSuccess, options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.formats, options.minBarcodeLength, options.returnAllResults, options.enableMultiCodeSelection, options.multiCodeDetectionWaitMs, options.continuous, options.continuousIntervalMs, options.showContinuousToggle, options.enableAlbum, options.enableTorch, options.zoomRatio, options.autoZoom, options.nearFocusLock, options.showScanFrame, options.showMaskOverlay, options.scanFrameStyle, options.scanLineColor, options.tipText, options.uiTextConfig, options.uiImageConfig, options.uiLayoutConfig, options.uiVisibilityConfig, options.multiCodeMarkerStyle, options.showActionCapsuleBackground, options.beepOnScan, options.vibrateOnScan, options.overlayConfig, options.permissionRationale, { result ->
        options.onResult?.invoke(result)
    }))
}

/**
 * Positional: scanner id, the five callbacks, then enabled.
 */
fun setTorchEnabledByJs(options: SetTorchEnabledOptionsJSONObject) {
    setTorchEnabled(SetTorchEnabledOptions(options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.enabled))
}

/**
 * Positional: scanner id, the five callbacks, then zoomRatio.
 */
fun setZoomRatioByJs(options: SetZoomRatioOptionsJSONObject) {
    setZoomRatio(SetZoomRatioOptions(options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.zoomRatio))
}

/**
 * Same positional scan option conversion, forwarded to pickImageAndScan.
 */
fun pickImageAndScanByJs(options: ScanOptionsJSONObject) {
    pickImageAndScan(ScanOptions(options.enableDiagnostics, options.captureOnSuccess, options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.formats, options.minBarcodeLength, options.returnAllResults, options.enableMultiCodeSelection, options.multiCodeDetectionWaitMs, options.continuous, options.continuousIntervalMs, options.showContinuousToggle, options.enableAlbum, options.enableTorch, options.zoomRatio, options.autoZoom, options.nearFocusLock, options.showScanFrame, options.showMaskOverlay, options.scanFrameStyle, options.scanLineColor, options.tipText, options.uiTextConfig, options.uiImageConfig, options.uiLayoutConfig, options.uiVisibilityConfig, options.multiCodeMarkerStyle, options.showActionCapsuleBackground, options.beepOnScan, options.vibrateOnScan, options.overlayConfig, options.permissionRationale, { result ->
        options.onResult?.invoke(result)
    }))
}

/**
 * Positional: scanner id, the five callbacks, then formats.
 */
fun setScanFormatsByJs(options: SetScanFormatsOptionsJSONObject) {
    setScanFormats(SetScanFormatsOptions(options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.formats))
}

/**
 * Positional: scanner id, the five callbacks, then payload.
 */
fun postOverlayMessageByJs(options: PostOverlayMessageOptionsJSONObject) {
    postOverlayMessage(PostOverlayMessageOptions(options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.payload))
}

/**
 * Same positional scan option conversion, forwarded to destroyScanner.
 */
fun destroyScannerByJs(options: ScanOptionsJSONObject) {
    destroyScanner(ScanOptions(options.enableDiagnostics, options.captureOnSuccess, options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.formats, options.minBarcodeLength, options.returnAllResults, options.enableMultiCodeSelection, options.multiCodeDetectionWaitMs, options.continuous, options.continuousIntervalMs, options.showContinuousToggle, options.enableAlbum, options.enableTorch, options.zoomRatio, options.autoZoom, options.nearFocusLock, options.showScanFrame, options.showMaskOverlay, options.scanFrameStyle, options.scanLineColor, options.tipText, options.uiTextConfig, options.uiImageConfig, options.uiLayoutConfig, options.uiVisibilityConfig, options.multiCodeMarkerStyle, options.showActionCapsuleBackground, options.beepOnScan, options.vibrateOnScan, options.overlayConfig, options.permissionRationale, { result ->
        options.onResult?.invoke(result)
    }))
}

/**
 * Returns the trace list from getDebugTrace unchanged.
 */
fun getDebugTraceByJs(): UTSArray<String> {
    return getDebugTrace()
}

/**
 * Forwards the clear request.
 */
fun clearDebugTraceByJs() {
    clearDebugTrace()
}

/**
 * Returns the crash reports from getCrashReports unchanged.
 */
fun getCrashReportsByJs(): UTSArray<String> {
    return getCrashReports()
}

/**
 * Forwards the clear request.
 */
fun clearCrashReportsByJs() {
    clearCrashReports()
}

/**
 * Returns a new empty array on every call.
 */
fun getCrashReportsByAndroid(): UTSArray<String> {
    return UTSArray<String>()
}

fun clearCrashReportsByAndroid() {
}
