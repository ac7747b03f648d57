package uts.sdk.modules.lizhaoScanPro

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import uts.lizhaoscanpro.android.ScanCaptureNative

fun joinFormats(formats: UTSArray<String>): String {
  var merged = ""
  var i = 0
  while (i < formats.length) {
    val format = normalizeAndroidFormat(formats[i])
    // Blank entries are dropped. For example, ["qrCode", " ", "ean13"] becomes "qrCode,ean13".
    // "all" and "__invalid__" pass through unchanged.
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

fun normalizeAndroidFormat(format: String): String {
  val raw = format.trim()
  if (raw == "" || raw == "all") {
    return raw
  }
  when (raw) {
    "qrCode", "dataMatrix", "pdf417", "aztec", "code128", "code39", "code93", "ean13", "ean8", "upcA", "upcE", "codabar", "itf" -> return raw
  }
  // Matching is case-sensitive, so "QRCode" is unknown here.
  return "__invalid__"
}

fun normalizeAndroidFormats(formats: UTSArray<String>): UTSArray<String> {
  val normalized = UTSArray<String>()
  var i = 0
  while (i < formats.length) {
    val format = normalizeAndroidFormat(formats[i])
    // "all" wins wherever it appears, even after an unknown name. For example, ["foo", "all"]
    // becomes ["all"].
    if (format == "all") {
      return _uA("all")
    }
    if (format != "") {
      normalized.push(format)
    }
    i++
  }
  // An empty or all-blank list means every format.
  if (numberEquals(normalized.length, 0)) {
    return _uA("all")
  }
  // One unknown name poisons the whole list. For example, ["qrCode", "foo"] becomes
  // ["__invalid__"], which matchesRequestedFormat rejects entirely.
  if (normalized.indexOf("__invalid__") >= 0) {
    return _uA("__invalid__")
  }
  return normalized
}

fun matchesRequestedFormat(
  format: String,
  formats: UTSArray<String>
): Boolean {
  if (numberEquals(formats.length, 0) || formats.indexOf("all") >= 0) {
    return true
  }
  if (formats.indexOf("__invalid__") >= 0) {
    return false
  }
  // UPC-A and UPC-E are accepted interchangeably
  if (format == "upcA" || format == "upcE") {
    return formats.indexOf("upcA") >= 0 || formats.indexOf("upcE") >= 0
  }
  return formats.indexOf(format) >= 0
}

private var lifecycleHookInstalled: Boolean = false

fun installLifecycleHook() {
  // Hooks are registered once per process. The flag is never reset, not even on destroy.
  if (lifecycleHookInstalled) {
    return
  }
  lifecycleHookInstalled = true
  // Activity destroy drops all scanner and pick state. The token resets to 0, so any late result
  // counts as stale.
  UTSAndroid.onAppActivityDestroy(fun() {
    activeScanTasks.clear()
    scannerStates.clear()
    pendingAlbumPickTask = null
    activeAlbumPickOperationToken = 0
    ScanCaptureNative.destroyAll()
  })
}

val scannerStates = Map<String, AndroidScannerState>()
val activeScanTasks = Map<String, ActiveScanTask>()
var pendingAlbumPickTask: PendingAlbumPickTask? = null
var activeAlbumPickOperationToken: Number = 0

private var albumActivityResultHookInstalled = false
private var albumPickOperationGeneration: Number = 0

// A pick stays current only while its token is the active one and its owner still matches.
fun isCurrentAlbumPickOperation(task: PendingAlbumPickTask): Boolean {
  if (!numberEquals(activeAlbumPickOperationToken, task.operationToken)) {
    return false
  }
  // A standalone pick must have no owner. A scanner pick's owner must still belong to the same
  // scanner.
  if (!task.fromScanner) {
    return task.ownerTask == null
  }
  return task.ownerTask != null && task.ownerTask.scannerId == task.scannerId
}

fun restoreAutoZoomAfterAlbum(ownerTask: ActiveScanTask?) {
  // Auto zoom is restored only while the owner still scans and no pick is outstanding.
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

fun finishAlbumPickOperation(task: PendingAlbumPickTask) {
  val pendingTask = pendingAlbumPickTask
  // Global state is cleared only if it still belongs to this task, so a newer pick keeps its own
  // state.
  if (pendingTask != null && numberEquals(pendingTask.operationToken, task.operationToken)) {
    pendingAlbumPickTask = null
  }
  if (numberEquals(activeAlbumPickOperationToken, task.operationToken)) {
    activeAlbumPickOperationToken = 0
  }
  restoreAutoZoomAfterAlbum(task.ownerTask)
}

fun resolveUiVisibilityConfigJson(options: AndroidScanOptionsNormalized): String? {
  if (options.uiVisibilityConfig == null) {
    return null
  }
  try {
    val payload = JSON.stringify(options.uiVisibilityConfig!!)
    // Empty, null or unserializable config is treated as absent.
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

fun cancelPendingAlbumPickOperation(scannerId: String) {
  val pendingTask = pendingAlbumPickTask ?: return
  if (pendingTask.scannerId != scannerId) {
    return
  }
  finishAlbumPickOperation(pendingTask)
}

fun invokeAlbumPickFailure(
  task: PendingAlbumPickTask,
  errCode: Number,
  details: String
) {
  // A stale pick gets no callback, only cleanup.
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
  UTSAndroid.onAppActivityResult(fun(requestCodeValue: Number, resultCodeValue: Number, data: Intent?) {
    val requestCode = requestCodeValue.toInt()
    val resultCode = resultCodeValue.toInt()
    if (requestCode != albumPickRequestCode) {
      return
    }
    val pendingTask = pendingAlbumPickTask ?: return
    if (!isCurrentAlbumPickOperation(pendingTask)) {
      finishAlbumPickOperation(pendingTask)
      return
    }
    if (resultCode != Activity.RESULT_OK) {
      // A silent cancel finishes without any fail callback.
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
        // Decoding reports back asynchronously. If the pick was superseded or cleared by activity
        // destroy meanwhile, it only cleans up and delivers nothing.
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
          val filteredFrame = filterFrameByRequestedFormats(baseFrame, pendingTask.formats)
          if (filteredFrame == null) {
            emitOverlayEvent(ownerTask, "albumFormatFiltered", value)
            finishAlbumPickOperation(pendingTask)
            return
          }
          emitOverlayEvent(ownerTask, "albumRecognized", value)
          // emitOverlayEvent and invokeResultCallback run outside code, which may cancel this pick
          // or start another. Currency is rechecked after each before anything else happens.
          if (!isCurrentAlbumPickOperation(pendingTask)) {
            finishAlbumPickOperation(pendingTask)
            return
          }
          invokeResultCallback(ownerTask, filteredFrame)
          if (!isCurrentAlbumPickOperation(pendingTask)) {
            finishAlbumPickOperation(pendingTask)
            return
          }
          // The pick is finished before the scanner stops, so restoreAutoZoomAfterAlbum sees no
          // pending pick.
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
        val baseFrame = buildFrameResult(
          pendingTask.scannerId,
          value,
          format,
          rawType,
          resultsPayload,
          pendingTask.returnAllResults
        )
        val frame = filterFrameByRequestedFormats(baseFrame, pendingTask.formats)
        // If no requested format matched, a standalone pick ends with no success or fail callback.
        if (frame == null) {
          finishAlbumPickOperation(pendingTask)
          return
        }
        // A standalone pick has no scanner task, so a temporary one is built from the pick's
        // options to reuse invokeResultCallback.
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
        fireSuccess(frame, pendingTask.options.success, pendingTask.options.complete)
        finishAlbumPickOperation(pendingTask)
      },
      fun(details: String) {
        if (!isCurrentAlbumPickOperation(pendingTask)) {
          finishAlbumPickOperation(pendingTask)
          return
        }
        val resolvedDetails = normalizeNativeErrorDetails(details)
        invokeAlbumPickFailure(pendingTask, resolveAlbumErrorCode(resolvedDetails), resolvedDetails)
      }
    )
  })
}

fun launchAlbumPicker(
  scannerId: String,
  options: AndroidScanOptionsNormalized,
  ownerTask: ActiveScanTask? = null,
  silentCancel: Boolean = false
) {
  val expectedOwnerTask = ownerTask
  val allowMissingOwnerTask = expectedOwnerTask == null
  // If the given owner is no longer the active task, the request is dropped without a callback.
  if (!allowMissingOwnerTask && !isCurrentActiveScanTask(expectedOwnerTask!!)) {
    return
  }
  if (options.captureOnSuccess == true) {
    fireFail(9010009, "抓图模式不支持相册识别", options.onError, options.fail, options.complete)
    restoreAutoZoomAfterAlbum(ownerTask)
    return
  }
  val fromScanner = expectedOwnerTask != null
  installLifecycleHook()
  installAlbumActivityResultHook()
  val state = ensureState(scannerId)
  if (options.formats != null && options.formats!!.length > 0) {
    state.formats = normalizeAndroidFormats(options.formats!!)
  }
  // Stored formats are normalized again, so an empty list becomes ["all"] even when options give
  // none.
  state.formats = normalizeAndroidFormats(state.formats)
  state.returnAllResults = options.returnAllResults == true
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    if (fromScanner) {
      val ownerTask = expectedOwnerTask!!
      if (isCurrentActiveScanTask(ownerTask)) {
        invokeErrorCallback(ownerTask, ScanFailImpl(9010010, "activity unavailable"))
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
  val chooser = Intent.createChooser(intent, "选择图片识别码")
  if (chooser.resolveActivity(activity.getPackageManager()) == null) {
    if (fromScanner) {
      val ownerTask = expectedOwnerTask!!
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
  // A pick that is already pending is left untouched. The new request is rejected without
  // restoring auto zoom.
  if (pendingAlbumPickTask != null) {
    if (fromScanner && isCurrentActiveScanTask(expectedOwnerTask!!)) {
      invokeErrorCallback(expectedOwnerTask!!, ScanFailImpl(9010009, "album picker busy"))
      fireFail(9010009, "album picker busy", null, expectedOwnerTask.options.fail, expectedOwnerTask.options.complete)
    } else if (!fromScanner) {
      fireFail(9010009, "album picker busy", options.onError, options.fail, options.complete)
    }
    return
  }
  // The counter only grows, so tokens start at 1 and never repeat. A token of 0 means no pick is
  // active.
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
  // The token and pending task are set before launching, so the result hook can match this pick.
  // Any later pick gets a new token, so callbacks from this one become stale.
  activeAlbumPickOperationToken = albumPickOperationGeneration
  pendingAlbumPickTask = task
  try {
    activity.startActivityForResult(chooser, albumPickRequestCode)
  } catch (error: Throwable) {
    // If launching throws, the just-registered pick is failed and cleared.
    invokeAlbumPickFailure(task, 9010010, error.toString())
  }
}
