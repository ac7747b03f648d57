package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSArray

// 将 JS 侧传入的选项对象转换为原生选项，并逐个转发回调
fun pauseScanByJs(options: ScanOptionsJSONObject) {
    // The arguments are positional and must follow the ScanOptions constructor order exactly.
    // Adding or reordering a field shifts every later value, and adjacent fields of the same type
    // would still compile. Each JS callback is wrapped so that an omitted one becomes a no-op
    // instead of a null call.
    pauseScan(ScanOptions(options.enableDiagnostics, options.captureOnSuccess, options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.formats, options.minBarcodeLength, options.returnAllResults, options.enableMultiCodeSelection, options.multiCodeDetectionWaitMs, options.continuous, options.continuousIntervalMs, options.showContinuousToggle, options.enableAlbum, options.enableTorch, options.zoomRatio, options.autoZoom, options.nearFocusLock, options.showScanFrame, options.showMaskOverlay, options.scanFrameStyle, options.scanLineColor, options.tipText, options.uiTextConfig, options.uiImageConfig, options.uiLayoutConfig, options.uiVisibilityConfig, options.multiCodeMarkerStyle, options.showActionCapsuleBackground, options.beepOnScan, options.vibrateOnScan, options.overlayConfig, options.permissionRationale, { result ->
        options.onResult?.invoke(result)
    }))
}

fun resumeScanByJs(options: ScanOptionsJSONObject) {
    // This builds the same ScanOptions argument list as pauseScanByJs. All four ScanOptions
    // builders (pause, resume, pickImageAndScan, destroy) must be edited together when a field
    // changes.
    resumeScan(ScanOptions(options.enableDiagnostics, options.captureOnSuccess, options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.formats, options.minBarcodeLength, options.returnAllResults, options.enableMultiCodeSelection, options.multiCodeDetectionWaitMs, options.continuous, options.continuousIntervalMs, options.showContinuousToggle, options.enableAlbum, options.enableTorch, options.zoomRatio, options.autoZoom, options.nearFocusLock, options.showScanFrame, options.showMaskOverlay, options.scanFrameStyle, options.scanLineColor, options.tipText, options.uiTextConfig, options.uiImageConfig, options.uiLayoutConfig, options.uiVisibilityConfig, options.multiCodeMarkerStyle, options.showActionCapsuleBackground, options.beepOnScan, options.vibrateOnScan, options.overlayConfig, options.permissionRationale, { result ->
        options.onResult?.invoke(result)
    }))
}

fun setTorchEnabledByJs(options: SetTorchEnabledOptionsJSONObject) {
    // enabled comes last, after the scannerId and callback fields shared with the other options
    // types.
    setTorchEnabled(SetTorchEnabledOptions(options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.enabled))
}

fun setZoomRatioByJs(options: SetZoomRatioOptionsJSONObject) {
    // zoomRatio is forwarded unchanged. No range check or clamping happens here.
    setZoomRatio(SetZoomRatioOptions(options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.zoomRatio))
}

fun pickImageAndScanByJs(options: ScanOptionsJSONObject) {
    // This is the same positional ScanOptions conversion as pauseScanByJs. Keep it in step with
    // the other three builders.
    pickImageAndScan(ScanOptions(options.enableDiagnostics, options.captureOnSuccess, options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.formats, options.minBarcodeLength, options.returnAllResults, options.enableMultiCodeSelection, options.multiCodeDetectionWaitMs, options.continuous, options.continuousIntervalMs, options.showContinuousToggle, options.enableAlbum, options.enableTorch, options.zoomRatio, options.autoZoom, options.nearFocusLock, options.showScanFrame, options.showMaskOverlay, options.scanFrameStyle, options.scanLineColor, options.tipText, options.uiTextConfig, options.uiImageConfig, options.uiLayoutConfig, options.uiVisibilityConfig, options.multiCodeMarkerStyle, options.showActionCapsuleBackground, options.beepOnScan, options.vibrateOnScan, options.overlayConfig, options.permissionRationale, { result ->
        options.onResult?.invoke(result)
    }))
}

fun setScanFormatsByJs(options: SetScanFormatsOptionsJSONObject) {
    // formats is passed through as given, with no filtering or deduplication at this layer.
    setScanFormats(SetScanFormatsOptions(options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.formats))
}

fun postOverlayMessageByJs(options: PostOverlayMessageOptionsJSONObject) {
    // payload is forwarded as is. Its contents are not inspected here.
    postOverlayMessage(PostOverlayMessageOptions(options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.payload))
}

fun destroyScannerByJs(options: ScanOptionsJSONObject) {
    // The full ScanOptions is built here as in the other lifecycle calls, so scannerId reaches
    // destroyScanner in the same position.
    destroyScanner(ScanOptions(options.enableDiagnostics, options.captureOnSuccess, options.scannerId, { error -> options.onError?.invoke(error) }, { event -> options.onOverlayEvent?.invoke(event) }, { value -> options.success?.invoke(value) }, { error -> options.fail?.invoke(error) }, { completion -> options.complete?.invoke(completion) }, options.formats, options.minBarcodeLength, options.returnAllResults, options.enableMultiCodeSelection, options.multiCodeDetectionWaitMs, options.continuous, options.continuousIntervalMs, options.showContinuousToggle, options.enableAlbum, options.enableTorch, options.zoomRatio, options.autoZoom, options.nearFocusLock, options.showScanFrame, options.showMaskOverlay, options.scanFrameStyle, options.scanLineColor, options.tipText, options.uiTextConfig, options.uiImageConfig, options.uiLayoutConfig, options.uiVisibilityConfig, options.multiCodeMarkerStyle, options.showActionCapsuleBackground, options.beepOnScan, options.vibrateOnScan, options.overlayConfig, options.permissionRationale, { result ->
        options.onResult?.invoke(result)
    }))
}

fun getDebugTraceByJs(): UTSArray<String> {
    return getDebugTrace()
}

fun clearDebugTraceByJs() {
    clearDebugTrace()
}

fun getCrashReportsByJs(): UTSArray<String> {
    return getCrashReports()
}

fun clearCrashReportsByJs() {
    clearCrashReports()
}

fun getCrashReportsByAndroid(): UTSArray<String> {
    return UTSArray<String>()
}

fun clearCrashReportsByAndroid() {
}
