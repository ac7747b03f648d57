package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.numberEquals
import uts.lizhaoscanpro.android.ScanCaptureNative

/**
 * Keyed by scannerId. Each callback acts only while the task stored under its scannerId has the
 * same generation, so callbacks from a session that was replaced or ended do nothing.
 */
private val activeScanTasks: Map<String, ActiveScanTask> = Map()

// Opens the native scanner for the task with the text, image and layout options, wires up the result,
// error, camera, album and captured-image callbacks, and then applies auto zoom.
private fun startScanByAndroidLambda12(task: ActiveScanTask, scannerId: String, state: AndroidScannerState, normalized: AndroidScanOptionsNormalized, returnAllResults: Boolean, secondaryFlag: Boolean, requestedFormats: UTSArray<String>) {
    // Stop without opening anything if this task has already been superseded.
    if (!isCurrentActiveScanTask(task)) {
        return
    }
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        // The runtime for this scannerId is cleared before failure 9010010 is reported through
        // onError, fail and complete.
        clearScannerRuntime(task.scannerId)
        fireFail(9010010, "activity unavailable", task.options.onError, task.options.fail, task.options.complete)
        return
    }
    // Checked again immediately before open, so a superseded task never opens the scanner.
    if (!isCurrentActiveScanTask(task)) {
        return
    }
    // Arguments are positional, so their order must match ScanCaptureNative.open exactly. Adding
    // or moving one shifts every argument after it.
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
        if (normalized.scanLineColor != null) {
            normalized.scanLineColor
        } else {
            null
        },
        if (normalized.tipText != null) {
            normalized.tipText
        } else {
            null
        },
        if (normalized.uiTextConfig != null) {
            normalized.uiTextConfig!!.tipIcon
        } else {
            null
        },
        if (normalized.uiTextConfig != null) {
            normalized.uiTextConfig!!.tipText
        } else {
            null
        },
        if (normalized.uiTextConfig != null) {
            normalized.uiTextConfig!!.closeIcon
        } else {
            null
        },
        if (normalized.uiTextConfig != null) {
            normalized.uiTextConfig!!.closeText
        } else {
            null
        },
        if (normalized.uiTextConfig != null) {
            normalized.uiTextConfig!!.albumIcon
        } else {
            null
        },
        if (normalized.uiTextConfig != null) {
            normalized.uiTextConfig!!.albumText
        } else {
            null
        },
        if (normalized.uiTextConfig != null) {
            normalized.uiTextConfig!!.torchIcon
        } else {
            null
        },
        if (normalized.uiTextConfig != null) {
            normalized.uiTextConfig!!.torchOnText
        } else {
            null
        },
        if (normalized.uiTextConfig != null) {
            normalized.uiTextConfig!!.torchOffText
        } else {
            null
        },
        if (normalized.uiTextConfig != null) {
            normalized.uiTextConfig!!.torchUnsupportedText
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.tip != null && normalized.uiImageConfig!!.tip!!.src != null) {
            normalized.uiImageConfig!!.tip!!.src
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.tip != null && normalized.uiImageConfig!!.tip!!.width != null) {
            normalized.uiImageConfig!!.tip!!.width
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.tip != null && normalized.uiImageConfig!!.tip!!.height != null) {
            normalized.uiImageConfig!!.tip!!.height
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.tip != null && normalized.uiImageConfig!!.tip!!.tintColor != null) {
            normalized.uiImageConfig!!.tip!!.tintColor
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.close != null && normalized.uiImageConfig!!.close!!.src != null) {
            normalized.uiImageConfig!!.close!!.src
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.close != null && normalized.uiImageConfig!!.close!!.width != null) {
            normalized.uiImageConfig!!.close!!.width
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.close != null && normalized.uiImageConfig!!.close!!.height != null) {
            normalized.uiImageConfig!!.close!!.height
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.close != null && normalized.uiImageConfig!!.close!!.tintColor != null) {
            normalized.uiImageConfig!!.close!!.tintColor
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.album != null && normalized.uiImageConfig!!.album!!.src != null) {
            normalized.uiImageConfig!!.album!!.src
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.album != null && normalized.uiImageConfig!!.album!!.width != null) {
            normalized.uiImageConfig!!.album!!.width
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.album != null && normalized.uiImageConfig!!.album!!.height != null) {
            normalized.uiImageConfig!!.album!!.height
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.album != null && normalized.uiImageConfig!!.album!!.tintColor != null) {
            normalized.uiImageConfig!!.album!!.tintColor
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchOn != null && normalized.uiImageConfig!!.torchOn!!.src != null) {
            normalized.uiImageConfig!!.torchOn!!.src
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchOn != null && normalized.uiImageConfig!!.torchOn!!.width != null) {
            normalized.uiImageConfig!!.torchOn!!.width
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchOn != null && normalized.uiImageConfig!!.torchOn!!.height != null) {
            normalized.uiImageConfig!!.torchOn!!.height
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchOn != null && normalized.uiImageConfig!!.torchOn!!.tintColor != null) {
            normalized.uiImageConfig!!.torchOn!!.tintColor
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchOff != null && normalized.uiImageConfig!!.torchOff!!.src != null) {
            normalized.uiImageConfig!!.torchOff!!.src
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchOff != null && normalized.uiImageConfig!!.torchOff!!.width != null) {
            normalized.uiImageConfig!!.torchOff!!.width
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchOff != null && normalized.uiImageConfig!!.torchOff!!.height != null) {
            normalized.uiImageConfig!!.torchOff!!.height
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchOff != null && normalized.uiImageConfig!!.torchOff!!.tintColor != null) {
            normalized.uiImageConfig!!.torchOff!!.tintColor
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchUnsupported != null && normalized.uiImageConfig!!.torchUnsupported!!.src != null) {
            normalized.uiImageConfig!!.torchUnsupported!!.src
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchUnsupported != null && normalized.uiImageConfig!!.torchUnsupported!!.width != null) {
            normalized.uiImageConfig!!.torchUnsupported!!.width
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchUnsupported != null && normalized.uiImageConfig!!.torchUnsupported!!.height != null) {
            normalized.uiImageConfig!!.torchUnsupported!!.height
        } else {
            null
        },
        if (normalized.uiImageConfig != null && normalized.uiImageConfig!!.torchUnsupported != null && normalized.uiImageConfig!!.torchUnsupported!!.tintColor != null) {
            normalized.uiImageConfig!!.torchUnsupported!!.tintColor
        } else {
            null
        },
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
        secondaryFlag,
        if (normalized.multiCodeDetectionWaitMs != null) {
            normalized.multiCodeDetectionWaitMs
        } else {
            null
        },
        { value: String, format: String, rawType: String, resultsPayload: String? ->
            val currentTask = activeScanTasks[scannerId]
            // A generation mismatch means this callback belongs to an older session for the same
            // scannerId, so the result is dropped.
            if (currentTask != null && numberEquals(currentTask.generation, task.generation)) {
                val frame = buildFrameResult(scannerId, value, format, rawType, resultsPayload, returnAllResults)
                val filteredFrame = filterFrameByRequestedFormats(frame, requestedFormats)
                // A frame with none of the requested formats is dropped without a callback, and
                // the scanner keeps running.
                if (filteredFrame == null) {
                    return@open
                }
                invokeResultCallback(task, filteredFrame)
                // Read the map again after the user callback, because the callback may stop or
                // restart scanning. If the generation changed, this task must not tear down the
                // newer session.
                val nextTask = activeScanTasks[scannerId]
                if (nextTask == null || !numberEquals(nextTask.generation, task.generation)) {
                    return@open
                }
                // In single-shot mode the first result that passes the filter ends the session.
                // Continuous mode leaves the scanner open for further results.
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
                val normalizedErrorDetails = normalizeNativeErrorDetails(details)
                invokeErrorCallback(task, ScanFailImpl(resolveErrorCode(normalizedErrorDetails), normalizedErrorDetails))
                // onError is passed as null because invokeErrorCallback has already delivered the
                // error, so only fail and complete fire here.
                fireFail(resolveErrorCode(normalizedErrorDetails), normalizedErrorDetails, null, task.options.fail, task.options.complete)
                val nextTask = activeScanTasks[scannerId]
                if (nextTask == null || !numberEquals(nextTask.generation, task.generation)) {
                    return@open
                }
                // Unlike results, an error ends the session even in continuous mode.
                val nextState = ensureState(scannerId)
                nextState.running = false
                nextState.paused = false
                activeScanTasks.delete(scannerId)
                releaseFullScreenScanner(scannerId)
            }
        },
        { errorType, status ->
            startScanByAndroidLambda12Lambda9(scannerId, task, errorType, status)
        },
        {
            // An album tap from a session that is no longer current is ignored.
            if (!isCurrentActiveScanTask(task)) {
                return@open
            }
            launchAlbumPicker(scannerId, task.options, task, true)
        },
        if (normalized.captureOnSuccess == true) {
            true
        } else {
            false
        },
        { value: String, format: String, rawType: String, resultsPayload: String?, imagePath: String, imageWidth: Number, imageHeight: Number ->
            val currentTask = activeScanTasks[scannerId]
            if (currentTask != null && numberEquals(currentTask.generation, task.generation)) {
                val frame = buildFrameResult(scannerId, value, format, rawType, resultsPayload, returnAllResults)
                frame.imagePath = "file://" + imagePath
                frame.imageWidth = imageWidth
                frame.imageHeight = imageHeight
                val filteredFrame = filterFrameByRequestedFormats(frame, requestedFormats)
                if (filteredFrame == null) {
                    // The captured image file is deleted whenever no onResult callback will keep
                    // it. That covers a filtered-out frame, no onResult, an onResult already
                    // released, or a stale generation.
                    java.io.File(imagePath).delete()
                    return@open
                }
                if (task.options.onResult != null && task.onResultReleased != true) {
                    invokeResultCallback(task, filteredFrame)
                    // If the callback was released while it ran, the image is not handed on, so it
                    // is deleted.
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
                if (task.options.continuous != true) {
                    val nextState = ensureState(scannerId)
                    nextState.running = false
                    nextState.paused = false
                    activeScanTasks.delete(scannerId)
                    releaseFullScreenScanner(scannerId)
                }
            } else {
                // A stale session still produced a file on disk, so it is removed here.
                java.io.File(imagePath).delete()
            }
        },
        if (normalized.enableDiagnostics == true) {
            true
        } else {
            false
        },
    )
    // Auto zoom is applied only if the task is still current after open. This keeps it off a
    // scanner whose task was replaced or ended in the meantime.
    if (isCurrentActiveScanTask(task)) {
        ScanCaptureNative.setAutoZoom(scannerId, normalized.autoZoom == true)
    }
}
