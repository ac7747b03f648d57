/*
 * Routes the module's public scanner API to its Android implementation. Each control call resolves
 * a scanner id and hands the request to an embedded scan component when one is registered for that
 * id. Otherwise it updates the shared per-scanner state in scannerStates, drives ScanCaptureNative
 * and reports back through fireSuccess or fireFail. Full-screen tasks in activeScanTasks are
 * removed either by stopScanByAndroid or by native "closed"/"stopped" callbacks, which compare
 * generation numbers so a replaced task cannot tear down its successor. The iOS-named and
 * unsuffixed functions forward to the Android ones, and the ByJs wrappers rebuild a ScanOptions
 * from a JSON options object.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.split
import io.dcloud.uts.toString
import uts.lizhaoscanpro.android.ScanCaptureNative

/*
 * scannerStates holds per-scanner settings and flags, keyed by the id from scannerIdOrDefault. An
 * entry outlives individual scans and is removed only by destroyScannerByAndroid.
 * activeScanTasks holds at most one active full-screen task per scanner id. Each task carries a
 * generation number, so callbacks from a replaced task can be told apart from the current one.
 */

// Handles native lifecycle and overlay events of a full-screen scan task; a task that has been
// replaced by a newer generation must not clear the state of its successor.
fun startScanByAndroidCallback(scannerId: String, task: ActiveScanTask, type: String, payload: String?) {
    // Close and stop events are handled before the currency check at the end, so even a stale task
    // still emits its own final event to its listener.
    if (type == "closed" || type == "stopped") {
        val activeTask = activeScanTasks.get(scannerId)
        
        // Flags are reset only when no task is registered or the closing task is the registered
        // one. For example, if generation 3 closes while generation 4 is active, running and
        // paused stay as generation 4 set them.
        if (activeTask == null || numberEquals(activeTask.generation, task.generation)) {
            ensureState(scannerId).running = false
            ensureState(scannerId).paused = false
        }
        // The listener may start a new scan and replace the registered task, so the map is read
        // again after the event rather than reusing activeTask.
        emitOverlayEvent(task, type, payload)
        val activeTaskAfterEvent = activeScanTasks.get(scannerId)
        // If another generation is now registered, whether it replaced this task earlier or was
        // started inside the event handler, return without deleting or releasing it. If no task is
        // registered, cleanup still runs.
        if (activeTaskAfterEvent != null && !numberEquals(activeTaskAfterEvent.generation, task.generation)) {
            return
        }
        activeScanTasks.delete(scannerId)
        releaseFullScreenScanner(scannerId)
        return
    }
    // Every other event type from a task that is no longer current is dropped without being
    // emitted.
    if (!isCurrentActiveScanTask(task)) {
        return
    }
    if (type == "continuousChanged") {
        val currentState = ensureState(scannerId)
        // Only the exact string "true" enables continuous mode; null or any other payload disables
        // it.
        val continuousEnabled = payload == "true"
        currentState.continuous = continuousEnabled
        // The flag is written to both the stored state and the task's own options, so the running
        // task and later reads of the state agree.
        task.options.continuous = continuousEnabled
        // The listener receives a map with the new flag and the source "nativeToggle" instead of
        // the raw string payload.
        val event = _uO(
            "continuous" to currentState.continuous,
            "source" to "nativeToggle"
        )
        emitOverlayEvent(task, type, event)
        return
    }
    emitOverlayEvent(task, type, payload)
}
fun stopScanByAndroid(options: ScanOptions) {
    val scannerId = scannerIdOrDefault(options.scannerId)
    // An embedded component takes over the whole call, and the module-level state and task map are
    // left untouched.
    val embeddedComponent = getEmbeddedScanComponent(scannerId)
    if (embeddedComponent != null) {
        embeddedComponent.stop(options)
        return
    }
    val activeTask = activeScanTasks.get(scannerId)
    // While a camera permission request is pending, the task is kept and the caller gets success
    // with stopped false and pendingPermission true, so it can tell that nothing was torn down.
    if (activeTask != null && activeTask.cameraPermissionPending) {
        val payload = _uO(
            "scannerId" to scannerId, "stopped" to false, "pendingPermission" to true)
        fireSuccess(payload, options.success, options.complete)
        return
    }
    // Teardown runs in order: flags are cleared, the task is dropped and the full-screen scanner
    // is released before the native stop. Success is reported last.
    ensureState(scannerId).running = false
    ensureState(scannerId).paused = false
    activeScanTasks.delete(scannerId)
    releaseFullScreenScanner(scannerId)
    ScanCaptureNative.stop(scannerId)
    fireSuccess(_uO(
        "scannerId" to scannerId, "stopped" to true), options.success, options.complete)
}
fun pauseScanByAndroid(options: ScanOptions) {
    val scannerId = scannerIdOrDefault(options.scannerId)
    val embeddedComponent = getEmbeddedScanComponent(scannerId)
    if (embeddedComponent != null) {
        embeddedComponent.pause(options)
        return
    }
    // The paused flag is stored before the native call. The native call returns nothing that this
    // function checks, so success always follows it.
    ensureState(scannerId).paused = true
    ScanCaptureNative.pause(scannerId)
    fireSuccess(_uO(
        "scannerId" to scannerId, "paused" to true), options.success, options.complete)
}
fun resumeScanByAndroid(options: ScanOptions) {
    val scannerId = scannerIdOrDefault(options.scannerId)
    val embeddedComponent = getEmbeddedScanComponent(scannerId)
    if (embeddedComponent != null) {
        embeddedComponent.resume(options)
        return
    }
    ensureState(scannerId).paused = false
    ScanCaptureNative.resume(scannerId)
    fireSuccess(_uO(
        "scannerId" to scannerId, "resumed" to true), options.success, options.complete)
}
fun setTorchEnabledByAndroid(options: SetTorchEnabledOptions) {
    val scannerId = scannerIdOrDefault(options.scannerId)
    val embeddedComponent = getEmbeddedScanComponent(scannerId)
    if (embeddedComponent != null) {
        embeddedComponent.setTorchEnabled(options)
        return
    }
    // The stored value is read back for both the native call and the success payload, so all three
    // always match.
    val currentState = ensureState(scannerId)
    currentState.torchEnabled = options.enabled
    ScanCaptureNative.setTorchEnabled(scannerId, currentState.torchEnabled)
    fireSuccess(_uO(
        "scannerId" to scannerId, "torchEnabled" to currentState.torchEnabled), options.success, options.complete)
}
fun setZoomRatioByAndroid(options: SetZoomRatioOptions) {
    val scannerId = scannerIdOrDefault(options.scannerId)
    val embeddedComponent = getEmbeddedScanComponent(scannerId)
    if (embeddedComponent != null) {
        embeddedComponent.setZoomRatio(options)
        return
    }
    val currentState = ensureState(scannerId)
    // Non-positive ratios fall back to 1. For example, 0 or -2 become 1, while 2.5 is kept as 2.5.
    currentState.zoomRatio = if (options.zoomRatio > 0)
         options.zoomRatio
          else 1
    ScanCaptureNative.setZoomRatio(scannerId, currentState.zoomRatio)
    fireSuccess(_uO(
        "scannerId" to scannerId, "zoomRatio" to currentState.zoomRatio), options.success, options.complete)
}
fun pickImageAndScanByAndroid(options: ScanOptions) {
    // The same object is passed as both arguments, and the scanner id is taken from the normalized
    // result rather than the raw options.
    val normalized = normalizeAndroidScanOptions(options, options)
    val scannerId = scannerIdOrDefault(normalized.scannerId)
    launchAlbumPicker(scannerId, normalized, null, false)
}
fun setScanFormatsByAndroid(options: SetScanFormatsOptions) {
    // Formats are checked before the embedded lookup, so an empty or null list fails with 9010005
    // even when an embedded component exists.
    if (options.formats == null || numberEquals(options.formats.length, 0)) {
        fireFail(9010005, "formats cannot be empty", options.onError, options.fail, options.complete)
        return
    }
    val scannerId = scannerIdOrDefault(options.scannerId)
    val embeddedComponent = getEmbeddedScanComponent(scannerId)
    if (embeddedComponent != null) {
        embeddedComponent.setScanFormats(options)
        return
    }
    val currentState = ensureState(scannerId)
    // The normalized list is stored and echoed in the success payload, while the native layer
    // receives the joined form from joinFormats.
    currentState.formats = normalizeAndroidFormats(options.formats)
    ScanCaptureNative.setFormats(scannerId, joinFormats(currentState.formats))
    fireSuccess(_uO(
        "scannerId" to scannerId, "formats" to currentState.formats), options.success, options.complete)
}
fun postOverlayMessageByAndroid(options: PostOverlayMessageOptions) {
    val scannerId = scannerIdOrDefault(options.scannerId)
    // The message goes to the native layer whether or not a JS overlay listener exists. A null
    // payload is passed as null.
    ScanCaptureNative.postOverlayMessage(scannerId, options.payload?.toString(10))
    val task = activeScanTasks.get(scannerId)
    // delivered reflects only the JS overlay callback. It is true only when an active task exists
    // with overlayEventsEnabled; the native post above is not counted.
    var delivered = true
    if (task != null && task.overlayEventsEnabled) {
        invokeOverlayEventCallback(task, _uO(
        "type" to "nativeMessage",
        "scannerId" to scannerId,
        "payload" to options.payload))
    } else {
        delivered = false
    }
    fireSuccess(_uO(
        "delivered" to delivered), options.success, options.complete)
}
fun destroyScannerByAndroid(options: ScanOptions) {
    val scannerId = scannerIdOrDefault(options.scannerId)
    // The pending album pick is cancelled before the embedded check, so it happens on both paths.
    cancelPendingAlbumPickOperation(scannerId)
    val embeddedComponent = getEmbeddedScanComponent(scannerId)
    if (embeddedComponent != null) {
        embeddedComponent.destroy(options)
        return
    }
    // Unlike stop, destroy removes the scannerStates entry, so a later ensureState for this id
    // starts from a fresh state.
    scannerStates.delete(scannerId)
    activeScanTasks.delete(scannerId)
    releaseFullScreenScanner(scannerId)
    ScanCaptureNative.destroy(scannerId)
    fireSuccess(_uO(
        "scannerId" to scannerId, "destroyed" to true), options.success, options.complete)
}
fun getDebugTraceByAndroid(): UTSArray<String> {
    val trace = ScanCaptureNative.getDebugTrace()
    // An empty trace returns an empty array, not the one-element [""] that splitting an empty
    // string would give.
    if (trace.length > 0) {
        return trace.split("\n")
    }
    return UTSArray()
}
fun clearDebugTraceByAndroid() {
    ScanCaptureNative.clearDebugTrace()
}
/**
 * The iOS-named debug and crash functions simply reuse the Android implementations.
 */
fun getDebugTraceByIos(): UTSArray<String> {
    return getDebugTraceByAndroid()
}
fun clearDebugTraceByIos() {
    clearDebugTraceByAndroid()
}
fun getCrashReportsByIos(): UTSArray<String> {
    return getCrashReportsByAndroid()
}
fun clearCrashReportsByIos() {
    clearCrashReportsByAndroid()
}
/**
 * startScan passes the same options object as both arguments of startScanByAndroid.
 */
fun startScan(options: ScanOptions?) {
    startScanByAndroid(options, options)
}
fun stopScan(options: ScanOptions) {
    stopScanByAndroid(options)
}
fun pauseScan(options: ScanOptions) {
    pauseScanByAndroid(options)
}
fun resumeScan(options: ScanOptions) {
    resumeScanByAndroid(options)
}
fun setTorchEnabled(options: SetTorchEnabledOptions) {
    setTorchEnabledByAndroid(options)
}
fun setZoomRatio(options: SetZoomRatioOptions) {
    setZoomRatioByAndroid(options)
}
fun pickImageAndScan(options: ScanOptions) {
    pickImageAndScanByAndroid(options)
}
fun setScanFormats(options: SetScanFormatsOptions) {
    setScanFormatsByAndroid(options)
}
fun postOverlayMessage(options: PostOverlayMessageOptions) {
    postOverlayMessageByAndroid(options)
}
fun destroyScanner(options: ScanOptions) {
    destroyScannerByAndroid(options)
}
fun getDebugTrace(): UTSArray<String> {
    return getDebugTraceByAndroid()
}
fun clearDebugTrace() {
    clearDebugTraceByAndroid()
}
fun getCrashReports(): UTSArray<String> {
    return getCrashReportsByAndroid()
}
fun clearCrashReports() {
    clearCrashReportsByAndroid()
}
/**
 * startScanByAndroid
 */
fun startScanByAndroidByJs(options: Any?, callbackOptions: ScanOptionsJSONObject? = null): Unit {
    // With no callbackOptions, startScanByAndroid gets the raw options and null. Otherwise every
    // field is copied into a ScanOptions, and each callback is wrapped so that a missing JSON
    // callback becomes a no-op through ?.invoke.
    startScanByAndroid(options, if (callbackOptions != null) {
        ScanOptions(
            scannerId = callbackOptions.scannerId,
            formats = callbackOptions.formats,
            minBarcodeLength = callbackOptions.minBarcodeLength,
            captureOnSuccess = callbackOptions.captureOnSuccess,
            returnAllResults = callbackOptions.returnAllResults,
            enableMultiCodeSelection = callbackOptions.enableMultiCodeSelection,
            multiCodeDetectionWaitMs = callbackOptions.multiCodeDetectionWaitMs,
            continuous = callbackOptions.continuous,
            continuousIntervalMs = callbackOptions.continuousIntervalMs,
            showContinuousToggle = callbackOptions.showContinuousToggle,
            enableAlbum = callbackOptions.enableAlbum,
            enableTorch = callbackOptions.enableTorch,
            zoomRatio = callbackOptions.zoomRatio,
            autoZoom = callbackOptions.autoZoom,
            nearFocusLock = callbackOptions.nearFocusLock,
            showScanFrame = callbackOptions.showScanFrame,
            showMaskOverlay = callbackOptions.showMaskOverlay,
            scanFrameStyle = callbackOptions.scanFrameStyle,
            scanLineColor = callbackOptions.scanLineColor,
            tipText = callbackOptions.tipText,
            uiTextConfig = callbackOptions.uiTextConfig,
            uiImageConfig = callbackOptions.uiImageConfig,
            uiLayoutConfig = callbackOptions.uiLayoutConfig,
            uiVisibilityConfig = callbackOptions.uiVisibilityConfig,
            multiCodeMarkerStyle = callbackOptions.multiCodeMarkerStyle,
            showActionCapsuleBackground = callbackOptions.showActionCapsuleBackground,
            beepOnScan = callbackOptions.beepOnScan,
            vibrateOnScan = callbackOptions.vibrateOnScan,
            enableDiagnostics = callbackOptions.enableDiagnostics,
            overlayConfig = callbackOptions.overlayConfig,
            permissionRationale = callbackOptions.permissionRationale,
            onResult = { result ->
                callbackOptions.onResult?.invoke(result)
            },
            onOverlayEvent = { event ->
                callbackOptions.onOverlayEvent?.invoke(event)
            },
            onError = { error ->
                callbackOptions.onError?.invoke(error)
            },
            success = { payload ->
                callbackOptions.success?.invoke(payload)
            },
            fail = { error ->
                callbackOptions.fail?.invoke(error)
            },
            complete = { payload ->
                callbackOptions.complete?.invoke(payload)
            }
        )
    } else {
        // The raw options value is still passed as the first argument when no callbacks are
        // supplied.
        null
    });
}
/**
 * stopScanByAndroid
 */
fun stopScanByAndroidByJs(options: ScanOptionsJSONObject): Unit {
    // Every field is copied even though the non-embedded stop path reads only scannerId, success
    // and complete. An embedded component's stop receives the whole object.
    stopScanByAndroid(ScanOptions(
        scannerId = options.scannerId,
        formats = options.formats,
        minBarcodeLength = options.minBarcodeLength,
        captureOnSuccess = options.captureOnSuccess,
        returnAllResults = options.returnAllResults,
        enableMultiCodeSelection = options.enableMultiCodeSelection,
        multiCodeDetectionWaitMs = options.multiCodeDetectionWaitMs,
        continuous = options.continuous,
        continuousIntervalMs = options.continuousIntervalMs,
        showContinuousToggle = options.showContinuousToggle,
        enableAlbum = options.enableAlbum,
        enableTorch = options.enableTorch,
        zoomRatio = options.zoomRatio,
        autoZoom = options.autoZoom,
        nearFocusLock = options.nearFocusLock,
        showScanFrame = options.showScanFrame,
        showMaskOverlay = options.showMaskOverlay,
        scanFrameStyle = options.scanFrameStyle,
        scanLineColor = options.scanLineColor,
        tipText = options.tipText,
        uiTextConfig = options.uiTextConfig,
        uiImageConfig = options.uiImageConfig,
        uiLayoutConfig = options.uiLayoutConfig,
        uiVisibilityConfig = options.uiVisibilityConfig,
        multiCodeMarkerStyle = options.multiCodeMarkerStyle,
        showActionCapsuleBackground = options.showActionCapsuleBackground,
        beepOnScan = options.beepOnScan,
        vibrateOnScan = options.vibrateOnScan,
        enableDiagnostics = options.enableDiagnostics,
        overlayConfig = options.overlayConfig,
        permissionRationale = options.permissionRationale,
        onResult = { result ->
            options.onResult?.invoke(result)
        },
        onOverlayEvent = { event ->
            options.onOverlayEvent?.invoke(event)
        },
        onError = { error ->
            options.onError?.invoke(error)
        },
        success = { payload ->
            options.success?.invoke(payload)
        },
        fail = { error ->
            options.fail?.invoke(error)
        },
        complete = { payload ->
            options.complete?.invoke(payload)
        }
    ));
}
