package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts.console

// Top-level helpers for the scanner module: option normalisation, guarded callback
// invocation, error-code mapping and the scanner state registry.
private val scannerStates: Map<String, AndroidScannerState> = Map()
/**
 * One task per scannerId; setting a new task for an id replaces the previous one.
 */
private val activeScanTasks: Map<String, ActiveScanTask> = Map()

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
    // Null means no key was present, which lets callers tell "no config" apart from a config with
    // some fields set.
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

fun normalizeAndroidMultiCodeMarkerStyle(source: Any?): ScanMultiCodeMarkerStyle? {
    val backgroundColor = androidDynamicString(source, "backgroundColor")
    val foregroundColor = androidDynamicString(source, "foregroundColor")
    val borderColor = androidDynamicString(source, "borderColor")
    val size = androidDynamicNumber(source, "size")
    val cornerRadius = androidDynamicNumber(source, "cornerRadius")
    // Returns null when none of the five style keys is present.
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

fun normalizeAndroidOverlayConfig(source: Any?): OverlayConfig? {
    val enabled = androidDynamicBoolean(source, "enabled")
    val htmlUrl = androidDynamicString(source, "htmlUrl")
    val bridgeName = androidDynamicString(source, "bridgeName")
    val userAgentSuffix = androidDynamicString(source, "userAgentSuffix")
    // Returns null when none of the four overlay keys is present.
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

fun normalizeAndroidPermissionRationale(source: Any?): PermissionRationale? {
    val cameraTitle = androidDynamicString(source, "cameraTitle")
    val cameraMessage = androidDynamicString(source, "cameraMessage")
    val albumTitle = androidDynamicString(source, "albumTitle")
    val albumMessage = androidDynamicString(source, "albumMessage")
    // Returns null when none of the four rationale texts is present.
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

fun normalizeAndroidScanOptions(
    options: Any?,
    callbackOptions: ScanOptions? = null
): AndroidScanOptionsNormalized {
    // When callbackOptions is given, every callback comes from it, including nulls. Callbacks in
    // the raw options are then ignored.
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

fun resolveUiLayoutConfigJson(options: AndroidScanOptionsNormalized): String? {
    if (options.uiLayoutConfig == null) {
        return null
    }
    // A stringify failure or a blank result both yield null, so callers see only real JSON or
    // nothing.
    return try {
        val raw = JSON.stringify(options.uiLayoutConfig)
        if (raw == null || raw.trim() == "") null else raw
    } catch (_: Throwable) {
        null
    }
}

fun resolveScanFrameStyleJson(options: AndroidScanOptionsNormalized): String? {
    if (options.scanFrameStyle == null) {
        return null
    }
    // Same rule as the layout config: a thrown error or blank JSON becomes null.
    return try {
        val raw = JSON.stringify(options.scanFrameStyle)
        if (raw == null || raw.trim() == "") null else raw
    } catch (_: Throwable) {
        null
    }
}

fun ensureState(scannerId: String): AndroidScannerState {
    val state = scannerStates.get(scannerId)
    if (state != null) {
        // Formats on an existing state are normalized again on every lookup, so a value assigned
        // directly to state.formats is cleaned before use.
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
    // Stored so later calls with the same scannerId get this same object.
    scannerStates.set(scannerId, created)
    return created
}

fun clearScannerRuntime(scannerId: String) {
    scannerStates.delete(scannerId)
    // State and task are dropped before the full-screen scanner is released.
    activeScanTasks.delete(scannerId)
    releaseFullScreenScanner(scannerId)
}

fun fireFail(
    errCode: Number,
    details: Any? = null,
    onError: ((ScanFail) -> Unit)? = null,
    fail: ((ScanFail) -> Unit)? = null,
    complete: ((Any) -> Unit)? = null
) {
    // One ScanFailImpl instance is shared by onError, fail and complete.
    val payloadImpl = ScanFailImpl(errCode, details)
    val payload = payloadImpl as Any
    val failPayload = payloadImpl as ScanFail
    // Order is onError, fail, complete. Each call is guarded, so a throwing callback does not stop
    // the next from running.
    safeInvokeFailCallback("onError", failPayload, onError)
    safeInvokeFailCallback("fail", failPayload, fail)
    safeInvokeAnyCallback("complete", complete, payload)
}

fun fireSuccess(payload: Any, success: ((Any) -> Unit)? = null, complete: ((Any) -> Unit)? = null) {
    // success runs before complete, and both receive the same payload.
    safeInvokeAnyCallback("success", success, payload)
    safeInvokeAnyCallback("complete", complete, payload)
}

// Detects errors raised when a callback has already been released by the host runtime.
fun isReleasedCallbackError(error: Any): Boolean {
    val text = error.toString().lowercase()
    // The host's own release message is matched verbatim; otherwise both "callback" and "released"
    // must appear in the lowercased text, so either word alone does not count as a release.
    if (text.indexOf("回调函数已释放") >= 0) {
        return true
    }
    return text.indexOf("callback") >= 0 && text.indexOf("released") >= 0
}

fun safeInvokeAnyCallback(tag: String, callback: ((Any) -> Unit)? = null, payload: Any? = null) {
    if (callback == null) {
        return
    }
    try {
        // A null payload fails this non-null assertion inside the try, so it is logged as an
        // invoke error rather than thrown to the caller.
        callback.invoke(payload!!)
    } catch (error: Throwable) {
        if (isReleasedCallbackError(error)) {
            console.warn("[lizhao-scan-pro] callback released: ${tag}")
            return
        }
        console.error("[lizhao-scan-pro] callback invoke error: ${tag}", error)
    }
}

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

fun invokeResultCallback(task: ActiveScanTask, frame: ScanFrameResult) {
    if (task.onResultReleased || task.options.onResult == null) {
        return
    }
    try {
        task.options.onResult!!.invoke(frame)
    } catch (error: Throwable) {
        if (isReleasedCallbackError(error)) {
            // The flag is sticky for the task: once the host reports the callback released, every
            // later frame skips it instead of failing and warning again.
            task.onResultReleased = true
            console.warn("[lizhao-scan-pro] callback released: onResult")
            return
        }
        console.error("[lizhao-scan-pro] callback invoke error: onResult", error)
    }
}

fun invokeOverlayEventCallback(task: ActiveScanTask, event: Any) {
    if (task.onOverlayEventReleased || task.options.onOverlayEvent == null) {
        return
    }
    try {
        task.options.onOverlayEvent!!.invoke(event)
    } catch (error: Throwable) {
        if (isReleasedCallbackError(error)) {
            // Same sticky release flag as onResult, kept separately so one released callback does
            // not silence the others.
            task.onOverlayEventReleased = true
            console.warn("[lizhao-scan-pro] callback released: onOverlayEvent")
            return
        }
        console.error("[lizhao-scan-pro] callback invoke error: onOverlayEvent", error)
    }
}

fun invokeErrorCallback(task: ActiveScanTask, err: ScanFail) {
    if (task.onErrorReleased || task.options.onError == null) {
        return
    }
    try {
        task.options.onError!!.invoke(err)
    } catch (error: Throwable) {
        if (isReleasedCallbackError(error)) {
            // Same sticky release flag, per task, for onError only.
            task.onErrorReleased = true
            console.warn("[lizhao-scan-pro] callback released: onError")
            return
        }
        console.error("[lizhao-scan-pro] callback invoke error: onError", error)
    }
}

fun resolveErrorCode(details: String): Number {
    // Explicit code prefixes are checked before any keyword, so "9010013: permission denied" stays
    // 9010013 rather than 9010002.
    if (details.startsWith("9010013:")) {
        return 9010013
    }
    if (details.startsWith("9010009:")) {
        return 9010009
    }
    val lower = details.lowercase()
    // Camera-side permission failures map to 9010002; the album path maps the same phrase to
    // 9010003.
    if (lower.indexOf("permission denied") >= 0) {
        return 9010002
    }
    // Plain substring match, so "cancelled" and "aborted" also map to 9010008.
    if (lower.indexOf("cancel") >= 0 || lower.indexOf("abort") >= 0) {
        return 9010008
    }
    if (lower.indexOf("activity unavailable") >= 0) {
        return 9010010
    }
    return 9010004
}

fun resolveAlbumErrorCode(details: String): Number {
    val lower = details.lowercase()
    // Checked first because normalizeNativeErrorDetails rewrites class-loading failures into text
    // that begins with this phrase; such failures map to 9010004 whatever else the message
    // contains.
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
    if (lower.indexOf("failed resolution of: landroidx/camera") >= 0 ||
        lower.indexOf("noclassdeffounderror") >= 0 ||
        lower.indexOf("classnotfoundexception") >= 0 ||
        lower.indexOf("androidx/camera/") >= 0 ||
        lower.indexOf("com/google/mlkit/") >= 0 ||
        lower.indexOf("com/google/android/gms/tasks/") >= 0
    ) {
        // The prefix of this message is the exact phrase resolveAlbumErrorCode tests for, so
        // changing the wording changes the album error code.
        return "android native dependency missing: ${details}, self scanner requires CameraX + MLKit in custom base, rebuild and reinstall custom base"
    }
    return details
}
