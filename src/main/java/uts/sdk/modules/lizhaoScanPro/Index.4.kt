package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.split

/** 多码结果载荷的条目分隔符与字段分隔符。 */
private val nativeResultsItemSeparator = "$&|"
private val nativeResultsFieldSeparator = "$|&"

private val activeScanTasks = Map<String, ActiveScanTask>()
/**
 * Incremented on every start and never reset. A task stays current only while its generation
 * equals the one stored for its scanner id.
 */
private var activeScanTaskGeneration: Number = 0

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
    val normalized = format.trim()
    // A blank format, including all whitespace, is treated as "all".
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
    if (!(trimmed != "")) {
        return _uA(fallback)
    }
    val items = UTSArray<ScanResultItem>()
    // Each row is trimmed below, so splitting the untrimmed payload gives the same rows.
    val rows = (payload as String).split(nativeResultsItemSeparator)
    for (row in rows) {
        val normalizedRow = (row as String).trim()
        if (!(normalizedRow != "")) {
            continue
        }
        val fields = normalizedRow.split(nativeResultsFieldSeparator)
        // Rows with fewer than three fields are skipped, and fields after the third are ignored.
        if (!(fields.length >= 3)) {
            continue
        }
        // Only value is trimmed here. format is trimmed by normalizeScanFormat, and rawType is
        // kept as given.
        val value = (fields[0] as String).trim()
        val format = fields[1] as String
        val type = fields[2] as String
        if (!(value != "")) {
            continue
        }
        items.push(buildResultItem(value, format, type))
    }
    // Example: "A$|&QR$|&x$&|$|&EAN$|&y" yields one item, A, because the second row has an empty
    // value. If every row is dropped, the fallback is returned.
    return if (numberEquals(items.length, 0)) _uA(fallback) else items
}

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
    // This mutates and returns the caller's frame. On no match it returns null and leaves the
    // frame unchanged.
    frame.results = filtered
    return frame
}

fun buildFrameResult(scannerId: String, value: String, format: String, rawType: String, resultsPayload: String? = null, returnAllResults: Boolean = false): ScanFrameResult {
    val state = ensureState(scannerId)
    // The per-scanner counter advances on every built frame, so the first frame after a fresh
    // state gets 1.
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

fun permissionDeniedMessage(options: AndroidScanOptionsNormalized): String {
    // A rationale that is missing or blank falls back to the default text.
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
    // A restart under the same id replaces the map entry with a newer generation, so an older task
    // fails this check even though the id matches.
    return current != null && numberEquals(current.generation, task.generation)
}

fun requestCameraPermission(task: ActiveScanTask, onGranted: () -> Unit) {
    val options = task.options
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        // This clears the flag on a stale task too, but only the current task tears down the
        // runtime and reports failure.
        task.cameraPermissionPending = false
        if (isCurrentActiveScanTask(task)) {
            clearScannerRuntime(task.scannerId)
            fireFail(9010010, "activity unavailable", task.options.onError, task.options.fail, task.options.complete)
        }
        return
    }
    val permissions = _uA("android.permission.CAMERA")
    try {
        val granted = UTSAndroid.checkSystemPermissionGranted(activity, permissions)
        // If permission is already granted, onGranted runs synchronously inside this call.
        if (granted) {
            task.cameraPermissionPending = false
            if (isCurrentActiveScanTask(task)) {
                onGranted()
            }
            return
        }
        UTSAndroid.requestSystemPermission(activity, permissions, { allSuccess, permissionResults ->
            task.cameraPermissionPending = false
            // A stale permission result must not clear or fail the scanner that replaced it.
            if (!isCurrentActiveScanTask(task)) {
                return@requestSystemPermission
            }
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
            // Only the permanent denial ignores the configured rationale text.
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
    // Capture and multi-code selection are mutually exclusive. This is rejected before the
    // lifecycle hook, the claim or any state change.
    val lockedResultMode = normalized.captureOnSuccess == true && normalized.enableMultiCodeSelection == true
    if (lockedResultMode) {
        fireFail(9010009, "抓图不能与多码选择同时开启", normalized.onError, normalized.fail, normalized.complete)
        return
    }
    installLifecycleHook()
    val scannerId = scannerIdOrDefault(normalized.scannerId)
    // The id is claimed before any state is touched, so an occupied id fails and leaves the other
    // scanner's state unchanged.
    val claimed = claimFullScreenScanner(scannerId)
    if (!claimed) {
        fireFail(9010011, "scanner id occupied", normalized.onError, normalized.fail, normalized.complete)
        return
    }
    val state = ensureState(scannerId)
    state.running = true
    state.paused = false
    state.continuous = normalized.continuous == true
    state.continuousIntervalMs = resolveContinuousIntervalMs(normalized)
    state.returnAllResults = normalized.returnAllResults == true
    state.enableMultiCodeSelection = normalized.enableMultiCodeSelection == true
    // Requested formats replace the stored ones only when non-empty. Otherwise the previous
    // formats are kept and normalized again.
    if (normalized.formats != null && normalized.formats!!.length > 0) {
        state.formats = normalizeAndroidFormats(normalized.formats!!)
    }
    state.formats = normalizeAndroidFormats(state.formats)
    // A missing or non-positive zoom keeps the previously stored ratio.
    if (normalized.zoomRatio != null && normalized.zoomRatio!! > 0) {
        state.zoomRatio = normalized.zoomRatio!!
    }
    state.nearFocusLock = normalized.nearFocusLock == true
    state.torchEnabled = normalized.enableTorch == true
    // These are snapshotted before the permission request. The startup call uses these values even
    // if the state changes while permission is pending.
    val startupFormats = state.formats
    val returnAllResults = state.returnAllResults
    val enableMultiCodeSelection = state.enableMultiCodeSelection
    // Bumping the generation before storing the task makes any earlier task for this id stale.
    activeScanTaskGeneration += 1
    val taskGeneration = activeScanTaskGeneration
    val task = ActiveScanTask(
        scannerId = scannerId,
        generation = taskGeneration,
        options = normalized,
        active = true,
        overlayEventsEnabled = normalized.overlayConfig?.enabled == true && normalized.onOverlayEvent != null,
        overlayVisible = false,
        overlayPending = false,
        cameraPermissionPending = false
    )
    activeScanTasks.set(scannerId, task)
    // 仅在 overlay 事件开启时才会真正派发。
    if (normalized.overlayConfig != null && normalized.overlayConfig!!.enabled == true) {
        emitOverlayEvent(task, "overlayReady", normalized.overlayConfig!!.htmlUrl)
    }
    requestCameraPermission(task, {
        // 获得相机权限后启动原生扫码。
        WeChatQrCodeDetector.init(UTSAndroid.getAppContext())
        switchBySpecifiedFormats(
            startupFormats,
            scannerId,
            normalized.continuous == true,
            state.continuousIntervalMs,
            normalized.zoomRatio,
            normalized.enableTorch,
            normalized.nearFocusLock,
            returnAllResults,
            enableMultiCodeSelection,
            normalized.overlayConfig?.htmlUrl,
            normalized.overlayConfig?.enabled == true && normalized.onOverlayEvent != null,
            normalized.overlayConfig?.cameraIndex,
            { value, format, rawType, resultsPayload ->
                if (!isCurrentActiveScanTask(task)) {
                    return@switchBySpecifiedFormats
                }
                // Results that arrive after a stop or while paused are dropped and produce no
                // callback.
                val controls = ensureState(scannerId)
                if (!controls.running) {
                    return@switchBySpecifiedFormats
                }
                val current = ensureState(scannerId)
                if (current.paused) {
                    return@switchBySpecifiedFormats
                }
                fireSuccess(buildFrameResult(scannerId, value, format, rawType, resultsPayload, returnAllResults), normalized.onSuccess, normalized.success, normalized.complete)
            },
            {
                if (!isCurrentActiveScanTask(task)) {
                    return@switchBySpecifiedFormats
                }
                // A cancel after the scanner already stopped is ignored, so fail never fires after
                // a stop.
                if (!ensureState(scannerId).running) {
                    return@switchBySpecifiedFormats
                }
                clearScannerRuntime(scannerId)
                fireFail(9010001, "user canceled", normalized.onError, normalized.fail, normalized.complete)
            },
            { errorCode, msg ->
                if (!isCurrentActiveScanTask(task)) {
                    return@switchBySpecifiedFormats
                }
                if (!ensureState(scannerId).running) {
                    return@switchBySpecifiedFormats
                }
                clearScannerRuntime(scannerId)
                // With a null msg and code 5 this gives "android scan error (5)".
                fireFail(9010002, "${msg ?: "android scan error"} (${errorCode.toString()})", normalized.onError, normalized.fail, normalized.complete)
            },
        )
        // Zoom is applied again to the live binding after startup. A failure here is only recorded
        // in lastError and does not fail the scan.
        if (normalized.zoomRatio != null && normalized.zoomRatio!! > 0) {
            try {
                val bindingZoom = ScanModule.findBindingByScannerId(scannerId)
                val zoomResult = DefaultWxCameraFragment.applyZoomRatioToBinding(bindingZoom, normalized.zoomRatio!!)
                state.lastError = lastNonNullOrEmpty(state.lastError, "android.currentZoomRatio:${zoomResult.currentRatio.toString()}")
                state.lastError = lastNonNullOrEmpty(state.lastError, "android.maxZoomRatio:${zoomResult.maxRatio.toString()}")
            } catch (e: Throwable) {
                state.lastError = lastNonNullOrEmpty(state.lastError, "android.startZoomFailed")
            }
        }
    })
}
