package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSArray

// JS-facing wrappers that convert JSON option objects into native option objects and forward
// calls to the scanner entry points, plus the debug-trace and crash-report accessors.
fun pauseScanByAndroidByJs(options: ScanOptionsJSONObject): Unit {
    // Every ScanOptions field is copied by name. A field added to both ScanOptions and
    // ScanOptionsJSONObject must also be added here and in the other five ScanOptions wrappers, or
    // it never reaches the native side. The callbacks use the same null-tolerant wrapping as in
    // startScanByJs, so a missing JS callback is a no-op.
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
fun resumeScanByAndroidByJs(options: ScanOptionsJSONObject): Unit {
    // This builds the same full ScanOptions as the pause wrapper, so both calls see identical
    // fields for the same JS object.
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
fun setTorchEnabledByAndroidByJs(options: SetTorchEnabledOptionsJSONObject): Unit {
    // Only scannerId, the five shared callbacks and enabled are carried over. The rest of the scan
    // configuration is not part of this call.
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
fun setZoomRatioByAndroidByJs(options: SetZoomRatioOptionsJSONObject): Unit {
    // zoomRatio is passed exactly as received. Any range limits are not checked in this wrapper.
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
fun pickImageAndScanByAndroidByJs(options: ScanOptionsJSONObject): Unit {
    // The album path gets the same full option set as a live scan, including formats,
    // minBarcodeLength and returnAllResults. A JS caller can reuse one options object for both.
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
fun setScanFormatsByAndroidByJs(options: SetScanFormatsOptionsJSONObject): Unit {
    // formats is forwarded as the JS array value, with no filtering or deduplication here.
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
fun postOverlayMessageByAndroidByJs(options: PostOverlayMessageOptionsJSONObject): Unit {
    // payload is forwarded unchanged, and its shape is not inspected in this wrapper.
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
fun destroyScannerByAndroidByJs(options: ScanOptionsJSONObject): Unit {
    // Destroy takes a full ScanOptions rather than a reduced type. The callbacks supplied here are
    // the ones that report this call's outcome.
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
 * This is a direct pass-through that returns whatever array the Android accessor produces, with no
 * copy or filtering in this layer.
 */
fun getDebugTraceByAndroidByJs(): UTSArray<String> {
    return getDebugTraceByAndroid();
}
/**
 * This is a direct pass-through. It returns nothing, so the caller learns the new state only by
 * calling getDebugTraceByAndroidByJs again.
 */
fun clearDebugTraceByAndroidByJs(): Unit {
    clearDebugTraceByAndroid();
}
/**
 * This is a direct pass-through to the Android crash-report accessor, with the same return shape
 * as the debug trace.
 */
fun getCrashReportsByAndroidByJs(): UTSArray<String> {
    return getCrashReportsByAndroid();
}
fun clearCrashReportsByAndroidByJs(): Unit {
    clearCrashReportsByAndroid();
}
/**
 * The iOS accessors mirror the Android ones name for name and are exposed from this same file. A
 * JS caller picks the variant by platform.
 */
fun getDebugTraceByIosByJs(): UTSArray<String> {
    return getDebugTraceByIos();
}
fun clearDebugTraceByIosByJs(): Unit {
    clearDebugTraceByIos();
}
fun getCrashReportsByIosByJs(): UTSArray<String> {
    return getCrashReportsByIos();
}
fun clearCrashReportsByIosByJs(): Unit {
    clearCrashReportsByIos();
}
/**
 * This is the only wrapper that accepts null options. Null is passed on as null rather than
 * replaced with an empty ScanOptions, so startScan alone decides what a missing options object
 * means.
 */
fun startScanByJs(options: ScanOptionsJSONObject?): Unit {
    // The options are bound to a local val, and the lambdas below capture that local.
    val _options = options;
    startScan(if (_options != null) {
        // Each JS callback is wrapped in a non-null lambda that calls it only if it was supplied.
        // The native side can therefore call every callback unconditionally, and an omitted one
        // does nothing. The callback property is read each time the lambda runs, not when
        // ScanOptions is built.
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
        // With no options object there are no callbacks to wrap, so nothing is built at all.
        null
    });
}
fun stopScanByJs(options: ScanOptionsJSONObject): Unit {
    // Stop also takes the full ScanOptions. Unlike startScanByJs, options is required here, so a
    // JS call without an object does not reach stopScan.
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
