package uts.lizhaoscanpro.android

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 原生扫码 Bridge：
 * - open: 打开扫码覆盖层（CameraX + MLKit）。
 * - stop/destroy: 关闭当前会话。
 * - pause/resume: 暂停/恢复当前会话的识别。
 */
object ScanCaptureNative {
  private const val TAG = "lizhao-scan-pro"
  /**
   * These classes are probed by name, so a base without CameraX or MLKit produces an error message
   * instead of a crash during class loading.
   */
  private val requiredClassNames = arrayOf(
    "androidx.camera.view.PreviewView",
    "androidx.camera.core.ImageAnalysis",
    "androidx.camera.lifecycle.ProcessCameraProvider",
    "com.google.mlkit.vision.barcode.BarcodeScanning",
    "com.google.android.gms.tasks.OnSuccessListener"
  )
  /**
   * This holds the single live session. It is reset to null on dismissal or on a failed open.
   */
  private var activeSession: ScanCaptureSession? = null
  internal val diagnosticBuffer = ScanDiagnosticBuffer()

  fun getDebugTrace(): String = diagnosticBuffer.snapshot()

  fun clearDebugTrace() {
    diagnosticBuffer.clear()
  }

  fun openEmbedded(
    host: FrameLayout,
    scannerId: String,
    formatsCsv: String?,
    continuous: Boolean,
    continuousIntervalMs: Number,
    minBarcodeLength: Number,
    beepOnScan: Boolean,
    vibrateOnScan: Boolean,
    torchEnabled: Boolean,
    zoomRatio: Number,
    nearFocusLock: Boolean,
    returnAllResults: Boolean,
    enableMultiCodeSelection: Boolean,
    multiCodeMarkerStyleJson: String?,
    multiCodeSelectionRenderMode: String,
    multiCodeDetectionWaitMs: Number,
    onResult: (String, String, String, String) -> Unit,
    onError: (String) -> Unit,
    onEvent: (String, String?) -> Unit,
    captureOnSuccess: Boolean,
    onCapturedResult: (String, String, String, String, String, Number, Number) -> Unit
  ): Boolean {
    val activity = findActivity(host.context)
    if (activity == null) {
      val message = "嵌入式扫码启动失败：无法获取 Activity"
      Log.e(TAG, message)
      onError(message)
      return false
    }

    // On the main thread the open runs directly, because waiting on the latch here would block the
    // very thread that has to count it down, and the wait would always time out.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      return openEmbeddedOnUi(
        activity = activity,
        host = host,
        scannerId = scannerId,
        formatsCsv = formatsCsv,
        continuous = continuous,
        continuousIntervalMs = continuousIntervalMs,
        minBarcodeLength = minBarcodeLength,
        beepOnScan = beepOnScan,
        vibrateOnScan = vibrateOnScan,
        torchEnabled = torchEnabled,
        zoomRatio = zoomRatio,
        nearFocusLock = nearFocusLock,
        returnAllResults = returnAllResults,
        enableMultiCodeSelection = enableMultiCodeSelection,
        multiCodeMarkerStyleJson = multiCodeMarkerStyleJson,
        multiCodeSelectionRenderMode = multiCodeSelectionRenderMode,
        multiCodeDetectionWaitMs = multiCodeDetectionWaitMs,
        onResult = onResult,
        onError = onError,
        onEvent = onEvent,
        captureOnSuccess = captureOnSuccess,
        onCapturedResult = onCapturedResult
      )
    }

    // The latch lets a background caller get a synchronous Boolean from the main-thread open. The
    // wait is at most 2 seconds. After a timeout this returns false without calling onError, and
    // the queued block is not cancelled.
    val latch = CountDownLatch(1)
    val result = AtomicBoolean(false)
    activity.runOnUiThread(Runnable {
      result.set(
        openEmbeddedOnUi(
          activity = activity,
          host = host,
          scannerId = scannerId,
          formatsCsv = formatsCsv,
          continuous = continuous,
          continuousIntervalMs = continuousIntervalMs,
          minBarcodeLength = minBarcodeLength,
          beepOnScan = beepOnScan,
          vibrateOnScan = vibrateOnScan,
          torchEnabled = torchEnabled,
          zoomRatio = zoomRatio,
          nearFocusLock = nearFocusLock,
          returnAllResults = returnAllResults,
          enableMultiCodeSelection = enableMultiCodeSelection,
          multiCodeMarkerStyleJson = multiCodeMarkerStyleJson,
          multiCodeSelectionRenderMode = multiCodeSelectionRenderMode,
          multiCodeDetectionWaitMs = multiCodeDetectionWaitMs,
          onResult = onResult,
          onError = onError,
          onEvent = onEvent,
          captureOnSuccess = captureOnSuccess,
          onCapturedResult = onCapturedResult
        )
      )
      latch.countDown()
    })

    return try {
      latch.await(2, TimeUnit.SECONDS) && result.get()
    } catch (_: InterruptedException) {
      // The interrupt flag is set again so the caller's thread can still see that it was
      // interrupted after this false return.
      Thread.currentThread().interrupt()
      onError("嵌入式扫码启动失败：等待主线程被中断")
      false
    }
  }

  private fun openEmbeddedOnUi(
    activity: Activity,
    host: FrameLayout,
    scannerId: String,
    formatsCsv: String?,
    continuous: Boolean,
    continuousIntervalMs: Number,
    minBarcodeLength: Number,
    beepOnScan: Boolean,
    vibrateOnScan: Boolean,
    torchEnabled: Boolean,
    zoomRatio: Number,
    nearFocusLock: Boolean,
    returnAllResults: Boolean,
    enableMultiCodeSelection: Boolean,
    multiCodeMarkerStyleJson: String?,
    multiCodeSelectionRenderMode: String,
    multiCodeDetectionWaitMs: Number,
    onResult: (String, String, String, String) -> Unit,
    onError: (String) -> Unit,
    onEvent: (String, String?) -> Unit,
    captureOnSuccess: Boolean,
    onCapturedResult: (String, String, String, String, String, Number, Number) -> Unit
  ): Boolean {
    // Capture and multi-code selection exclude each other. This is checked before the dependency
    // probe, so a config error is reported even when CameraX or MLKit is present.
    if (captureOnSuccess && enableMultiCodeSelection) {
      onError("9010009: 抓图不能与多码选择同时开启")
      return false
    }

    val missingDependency = findMissingDependency()
    if (missingDependency != null) {
      val message = buildMissingDependencyMessage(missingDependency)
      Log.e(TAG, message)
      onError(message)
      return false
    }

    // Only one session exists at a time. The previous one is dismissed before the new one is
    // built, even if the new one then fails to initialise.
    activeSession?.dismissSilently()

    try {
      // The embedded overlay fixes every icon, text and frame option to null or false and disables
      // the album, while it passes the multi-code render mode and wait time through from the
      // caller.
      val session = ScanCaptureSession(
        activity = activity,
        scannerId = scannerId,
        formatsCsv = formatsCsv.orEmpty(),
        continuous = continuous,
        continuousIntervalMs = continuousIntervalMs.toLong().coerceAtLeast(0),
        minBarcodeLength = minBarcodeLength.toInt().coerceAtLeast(0),
        showContinuousToggle = false,
        beepOnScan = beepOnScan,
        vibrateOnScan = vibrateOnScan,
        torchEnabled = torchEnabled,
        zoomRatio = zoomRatio.toFloat().coerceAtLeast(1f),
        scanLineColor = null,
        tipText = null,
        tipIcon = null,
        tipTextOverride = null,
        closeIcon = null,
        closeText = null,
        albumIcon = null,
        albumText = null,
        torchIcon = null,
        torchOnText = null,
        torchOffText = null,
        torchUnsupportedText = null,
        tipImageSrc = null,
        tipImageWidth = null,
        tipImageHeight = null,
        tipImageTintColor = null,
        closeImageSrc = null,
        closeImageWidth = null,
        closeImageHeight = null,
        closeImageTintColor = null,
        albumImageSrc = null,
        albumImageWidth = null,
        albumImageHeight = null,
        albumImageTintColor = null,
        torchOnImageSrc = null,
        torchOnImageWidth = null,
        torchOnImageHeight = null,
        torchOnImageTintColor = null,
        torchOffImageSrc = null,
        torchOffImageWidth = null,
        torchOffImageHeight = null,
        torchOffImageTintColor = null,
        torchUnsupportedImageSrc = null,
        torchUnsupportedImageWidth = null,
        torchUnsupportedImageHeight = null,
        torchUnsupportedImageTintColor = null,
        layoutConfigJson = null,
        showActionCapsuleBackground = false,
        enableAlbum = false,
        showScanFrame = false,
        showMaskOverlay = false,
        scanFrameStyleJson = null,
        uiVisibilityConfigJson = null,
        multiCodeMarkerStyleJson = multiCodeMarkerStyleJson,
        multiCodeSelectionRenderMode = multiCodeSelectionRenderMode,
        multiCodeDetectionWaitMs = multiCodeDetectionWaitMs,
        nearFocusLock = nearFocusLock,
        returnAllResults = returnAllResults,
        enableMultiCodeSelection = enableMultiCodeSelection,
        captureOnSuccess = captureOnSuccess,
        onCapturedResult = onCapturedResult,
        onResult = onResult,
        onError = onError,
        onEvent = onEvent,
        onPickAlbumRequested = {},
        embeddedHost = host,
        onSessionDismissed = { closing ->
          if (activeSession === closing) {
            // The identity check stops a late dismissal of a replaced session from clearing a
            // newer session that has already taken its place.
            activeSession = null
          }
        }
      )
      // The session is recorded before showEmbedded(), so an exception thrown during mounting is
      // reset by the catch below.
      activeSession = session
      session.showEmbedded()
      Log.d(TAG, "嵌入式扫码已挂载：scannerId=$scannerId")
      return true
    } catch (throwable: Throwable) {
      activeSession = null
      val message = "嵌入式扫码初始化失败：${throwable.message ?: "未知错误"}"
      Log.e(TAG, message, throwable)
      onError(message)
      return false
    }
  }

  fun open(
    activity: Activity,
    scannerId: String,
    formatsCsv: String?,
    continuous: Boolean,
    continuousIntervalMs: Number,
    minBarcodeLength: Number,
    showContinuousToggle: Boolean,
    beepOnScan: Boolean,
    vibrateOnScan: Boolean,
    torchEnabled: Boolean,
    zoomRatio: Number,
    scanLineColor: String?,
    tipText: String?,
    tipIcon: String?,
    tipTextOverride: String?,
    closeIcon: String?,
    closeText: String?,
    albumIcon: String?,
    albumText: String?,
    torchIcon: String?,
    torchOnText: String?,
    torchOffText: String?,
    torchUnsupportedText: String?,
    tipImageSrc: String?,
    tipImageWidth: Number?,
    tipImageHeight: Number?,
    tipImageTintColor: String?,
    closeImageSrc: String?,
    closeImageWidth: Number?,
    closeImageHeight: Number?,
    closeImageTintColor: String?,
    albumImageSrc: String?,
    albumImageWidth: Number?,
    albumImageHeight: Number?,
    albumImageTintColor: String?,
    torchOnImageSrc: String?,
    torchOnImageWidth: Number?,
    torchOnImageHeight: Number?,
    torchOnImageTintColor: String?,
    torchOffImageSrc: String?,
    torchOffImageWidth: Number?,
    torchOffImageHeight: Number?,
    torchOffImageTintColor: String?,
    torchUnsupportedImageSrc: String?,
    torchUnsupportedImageWidth: Number?,
    torchUnsupportedImageHeight: Number?,
    torchUnsupportedImageTintColor: String?,
    layoutConfigJson: String?,
    showActionCapsuleBackground: Boolean,
    enableAlbum: Boolean,
    showScanFrame: Boolean,
    showMaskOverlay: Boolean,
    scanFrameStyleJson: String?,
    uiVisibilityConfigJson: String?,
    multiCodeMarkerStyleJson: String?,
    nearFocusLock: Boolean,
    returnAllResults: Boolean,
    enableMultiCodeSelection: Boolean,
    fullScreenMultiCodeDetectionWaitMs: Number?,
    onResult: (String, String, String, String) -> Unit,
    onError: (String) -> Unit,
    onOverlayEvent: (String, String?) -> Unit,
    onPickAlbumRequested: () -> Unit,
    captureOnSuccess: Boolean,
    onCapturedResult: (String, String, String, String, String, Number, Number) -> Unit,
    enableDiagnostics: Boolean = false
  ) {
    runOnUi(activity) {
      // capture 模式下禁用多码选择
      if (captureOnSuccess && enableMultiCodeSelection) {
        onError("9010009: 抓图不能与多码选择同时开启")
        return@runOnUi
      }
      val missingDependency = findMissingDependency()
      if (missingDependency != null) {
        val message = buildMissingDependencyMessage(missingDependency)
        Log.e(TAG, message)
        onError(message)
        return@runOnUi
      }

      // 同一时刻只允许一个扫码会话。
      activeSession?.dismissSilently()

      try {
        // The full-screen overlay always uses the "native" render mode and a 500 ms detection
        // wait. The caller's wait value goes only to fullScreenMultiCodeDetectionWaitMs.
        val session = ScanCaptureSession(
          activity = activity,
          scannerId = scannerId,
          formatsCsv = formatsCsv.orEmpty(),
          continuous = continuous,
          continuousIntervalMs = continuousIntervalMs.toLong().coerceAtLeast(0),
          minBarcodeLength = minBarcodeLength.toInt().coerceAtLeast(0),
          showContinuousToggle = showContinuousToggle,
          beepOnScan = beepOnScan,
          vibrateOnScan = vibrateOnScan,
          torchEnabled = torchEnabled,
          zoomRatio = zoomRatio.toFloat().coerceAtLeast(1f),
          scanLineColor = scanLineColor,
          tipText = tipText,
          tipIcon = tipIcon,
          tipTextOverride = tipTextOverride,
          closeIcon = closeIcon,
          closeText = closeText,
          albumIcon = albumIcon,
          albumText = albumText,
          torchIcon = torchIcon,
          torchOnText = torchOnText,
          torchOffText = torchOffText,
          torchUnsupportedText = torchUnsupportedText,
          tipImageSrc = tipImageSrc,
          tipImageWidth = tipImageWidth,
          tipImageHeight = tipImageHeight,
          tipImageTintColor = tipImageTintColor,
          closeImageSrc = closeImageSrc,
          closeImageWidth = closeImageWidth,
          closeImageHeight = closeImageHeight,
          closeImageTintColor = closeImageTintColor,
          albumImageSrc = albumImageSrc,
          albumImageWidth = albumImageWidth,
          albumImageHeight = albumImageHeight,
          albumImageTintColor = albumImageTintColor,
          torchOnImageSrc = torchOnImageSrc,
          torchOnImageWidth = torchOnImageWidth,
          torchOnImageHeight = torchOnImageHeight,
          torchOnImageTintColor = torchOnImageTintColor,
          torchOffImageSrc = torchOffImageSrc,
          torchOffImageWidth = torchOffImageWidth,
          torchOffImageHeight = torchOffImageHeight,
          torchOffImageTintColor = torchOffImageTintColor,
          torchUnsupportedImageSrc = torchUnsupportedImageSrc,
          torchUnsupportedImageWidth = torchUnsupportedImageWidth,
          torchUnsupportedImageHeight = torchUnsupportedImageHeight,
          torchUnsupportedImageTintColor = torchUnsupportedImageTintColor,
          layoutConfigJson = layoutConfigJson,
          showActionCapsuleBackground = showActionCapsuleBackground,
          enableAlbum = enableAlbum,
          showScanFrame = showScanFrame,
          showMaskOverlay = showMaskOverlay,
          scanFrameStyleJson = scanFrameStyleJson,
          uiVisibilityConfigJson = uiVisibilityConfigJson,
          multiCodeMarkerStyleJson = multiCodeMarkerStyleJson,
          multiCodeSelectionRenderMode = "native",
          multiCodeDetectionWaitMs = 500L,
          nearFocusLock = nearFocusLock,
          returnAllResults = returnAllResults,
          enableMultiCodeSelection = enableMultiCodeSelection,
          captureOnSuccess = captureOnSuccess,
          onCapturedResult = onCapturedResult,
          onResult = onResult,
          onError = onError,
          onEvent = onOverlayEvent,
          onPickAlbumRequested = onPickAlbumRequested,
          fullScreenMultiCodeDetectionWaitMs = fullScreenMultiCodeDetectionWaitMs,
          enableDiagnostics = enableDiagnostics,
          onSessionDismissed = { closing ->
            if (activeSession === closing) {
              // The identity check stops a late dismissal of a replaced session from clearing a
              // newer session that has already taken its place.
              activeSession = null
            }
          }
        )
        // The session is recorded before show(), so the catch can report the failure to it and
        // then reset it.
        activeSession = session
        session.show()
      } catch (throwable: Throwable) {
        // activeSession is assigned only after the constructor returns. So this reaches the new
        // session only when show() threw. If the constructor threw, it reaches whatever session is
        // still recorded.
        activeSession?.diagnosticOpenFailed(throwable)
        activeSession = null
        Log.e(TAG, "open scanner failed", throwable)
        // 初始化异常统一收敛为 onError。
        onError("camera init failed: ${throwable.message ?: "unknown"}")
      }
    }
  }


  fun decodeImageFromUri(
    activity: Activity,
    scannerId: String,
    uriText: String,
    formatsCsv: String?,
    minBarcodeLength: Number,
    beepOnScan: Boolean,
    vibrateOnScan: Boolean,
    returnAllResults: Boolean,
    onResult: (String, String, String, String) -> Unit,
    onError: (String) -> Unit
  ) {
    runOnUi(activity) {
      // 依赖缺失时统一提示。
      val missingDependency = findMissingDependency()
      if (missingDependency != null) {
        val message = buildMissingDependencyMessage(missingDependency)
        Log.e(TAG, message)
        onError(message)
        return@runOnUi
      }

      // A parse failure becomes null, so a bad uriText is reported through onError instead of
      // escaping this block.
      val uri = runCatching { Uri.parse(uriText) }.getOrNull()
      if (uri == null) {
        onError("album decode failed: invalid uri")
        return@runOnUi
      }

      Log.d(TAG, "decode album image: scannerId=$scannerId uri=$uri")

      val requestedFormats = parseRequestedFormats(formatsCsv.orEmpty())
      val resolvedMinBarcodeLength = minBarcodeLength.toInt().coerceAtLeast(0)
      val barcodeScanner = buildBarcodeScannerForFormats(requestedFormats)

      val executor = ContextCompat.getMainExecutor(activity)
      // 仅当当前会话与该 scannerId 匹配且开启诊断时记录相册解码耗时。
      val albumSession = activeSession?.takeIf {
        it.scannerId == scannerId && it.hasDiagnostics()
      }
      // A timestamp is taken only when a diagnostic session will use it; otherwise it stays 0.
      val startedAt = if (albumSession != null) SystemClock.elapsedRealtime() else 0L

      val inputImage = try {
        InputImage.fromFilePath(activity, uri)
      } catch (throwable: Throwable) {
        // The scanner is closed here because the completion listener that normally closes it is
        // never attached on this path.
        try {
          barcodeScanner.close()
        } catch (_: Throwable) {
        }
        onError("album decode failed: ${throwable.message ?: "read image failed"}")
        return@runOnUi
      }

      val decodeTask = barcodeScanner.process(inputImage)
        .continueWithTask(executor) { task ->
          if (!task.isSuccessful) {
            throw task.exception ?: RuntimeException("album decode failed")
          }
          // A null result is treated like an empty list, which sends the image to the
          // linear-barcode fallback.
          val rawResults = task.result ?: emptyList()
          val fullImageResults = selectAlbumBarcodeResults(
            rawResults = rawResults,
            requestedFormats = requestedFormats,
            minBarcodeLength = resolvedMinBarcodeLength,
            returnAllResults = returnAllResults
          )
          // The fallback decode runs only when the full-image pass leaves no result after format
          // and length filtering.
          if (fullImageResults.isNotEmpty()) {
            Tasks.forResult(fullImageResults)
          } else {
            decodeAlbumLinearBarcodeFallback(
              activity = activity,
              uri = uri,
              requestedFormats = requestedFormats,
              minBarcodeLength = resolvedMinBarcodeLength,
              returnAllResults = returnAllResults,
              executor = executor
            )
          }
        }

      albumSession?.observeDiagnosticAlbumTask(decodeTask, startedAt)

      decodeTask
        .addOnSuccessListener(executor) { results ->
          val selectedResult = results.firstOrNull()
          // An empty list from either pass becomes an error. No beep or vibration is played then.
          if (selectedResult == null) {
            onError("album decode failed: no code recognized")
            return@addOnSuccessListener
          }
          // The payload carries all results, and the first one is also passed as the primary
          // value, format and type.
          val encoded = encodeNativeResultsPayload(results)
          // Feedback is played before onResult, so it happens even if the result callback throws.
          ScanFeedback.play(activity, beepOnScan, vibrateOnScan)
          albumSession?.diagnosticDelivery(
            route = "相册",
            count = results.size,
            format = selectedResult.formatName
          )
          onResult(
            selectedResult.value,
            selectedResult.formatName,
            selectedResult.rawType,
            encoded
          )
        }
        .addOnFailureListener(executor) { error ->
          onError("album decode failed: ${error.message ?: "unknown"}")
        }
        .addOnCompleteListener(executor) {
          // 释放扫描器资源。
          try {
            // The completion listener runs after success or failure, so the scanner is closed on
            // both paths.
            barcodeScanner.close()
          } catch (_: Throwable) {
          }
        }
    }
  }

  /**
   * stop and destroy both only dismiss the matching session and behave the same.
   */
  fun stop(scannerId: String) {
    dismissMatching(scannerId)
  }

  fun destroy(scannerId: String) {
    dismissMatching(scannerId)
  }

  /**
   * This dismisses the current session whatever its scannerId. It does nothing when no session is
   * active.
   */
  fun destroyAll() {
    val session = activeSession ?: return
    runOnUi(session.activity) {
      session.dismissSilently()
    }
  }

  fun pause(scannerId: String) {
    withSession(scannerId) { session ->
      session.pauseScan()
    }
  }

  fun resume(scannerId: String) {
    withSession(scannerId) { session ->
      session.resumeScan()
    }
  }

  fun selectMultiCodeCandidate(scannerId: String, candidateId: String) {
    withSession(scannerId) { session ->
      session.selectMultiCodeCandidate(candidateId)
    }
  }

  fun resumeMultiCodeSelection(scannerId: String) {
    withSession(scannerId) { session ->
      session.resumeMultiCodeSelection()
    }
  }

  fun setTorchEnabled(scannerId: String, enabled: Boolean) {
    withSession(scannerId) { session ->
      session.setTorchEnabled(enabled)
    }
  }

  fun setZoomRatio(scannerId: String, zoomRatio: Number) {
    withSession(scannerId) { session ->
      session.setZoomRatio(zoomRatio.toFloat())
    }
  }

  fun setAutoZoom(scannerId: String, enabled: Boolean) {
    // 可能从非 UI 线程调用，统一切回主线程执行。
    val runnable = Runnable {
      // activeSession is read when the runnable runs on the main thread, not when it is posted.
      // Unlike withSession, a blank scannerId matches nothing here.
      val session = activeSession ?: return@Runnable
      if (session.scannerId == scannerId) {
        session.setAutoZoom(enabled)
      }
    }
    // Calls from the main thread run immediately. Calls from other threads are posted and return
    // before the zoom changes.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run()
    } else {
      Handler(Looper.getMainLooper()).post(runnable)
    }
  }

  fun finishAlbumTransition(scannerId: String) {
    withSession(scannerId) { session ->
      session.finishAlbumTransition()
    }
  }

  fun setFormats(scannerId: String, formatsCsv: String?) {
    withSession(scannerId) { session ->
      session.setFormats(formatsCsv.orEmpty())
    }
  }

  fun focusAt(scannerId: String, x: Number, y: Number) {
    withSession(scannerId) { session ->
      session.focusAt(x.toFloat(), y.toFloat())
    }
  }

  fun postOverlayMessage(scannerId: String, payload: String?) {
    withSession(scannerId) { session ->
      session.emitOverlayEvent("nativeMessage", payload)
    }
  }

  private fun dismissMatching(scannerId: String) {
    val session = activeSession ?: return
    // A blank scannerId matches whatever session is active. A non-blank one must match exactly,
    // otherwise the call does nothing.
    if (scannerId.isNotBlank() && session.scannerId != scannerId) {
      return
    }
    runOnUi(session.activity) {
      session.dismissSilently()
    }
  }

  private fun withSession(
    scannerId: String,
    block: (ScanCaptureSession) -> Unit
  ) {
    // The session is captured on the calling thread. The block later runs against that reference
    // even if the session was dismissed or replaced in between.
    val session = activeSession ?: return
    // 会话操作统一在 UI 线程执行；空 scannerId 匹配当前会话。
    if (scannerId.isNotBlank() && session.scannerId != scannerId) {
      return
    }
    runOnUi(session.activity) {
      block(session)
    }
  }

  /**
   * On the main thread the block runs synchronously. Otherwise it is queued, and this returns
   * before the block has run.
   */
  private fun runOnUi(activity: Activity, block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
      return
    }
    activity.runOnUiThread {
      block()
    }
  }

  private fun findActivity(context: Context?): Activity? {
    var current = context
    // This walks the ContextWrapper chain through baseContext. A context that is neither an
    // Activity nor a wrapper ends the search with null.
    while (current != null) {
      if (current is Activity) {
        return current
      }
      current = when (current) {
        is ContextWrapper -> current.baseContext
        else -> null
      }
    }
    return null
  }

  private fun findMissingDependency(): String? {
    // The probe returns the first missing class in array order. It runs on every open and album
    // decode.
    for (className in requiredClassNames) {
      try {
        Class.forName(className)
      } catch (_: Throwable) {
        return className
      }
    }
    return null
  }

  private fun buildMissingDependencyMessage(missingClassName: String): String {
    return "android native dependency missing: $missingClassName, self scanner requires CameraX + MLKit in custom base, rebuild and reinstall custom base"
  }

  // 将 ML Kit 的 Barcode.FORMAT_* 常量映射成 TS 侧的字符串格式名。
  private fun toFormatName(format: Int): String {
    return when (format) {
      Barcode.FORMAT_QR_CODE -> "qrCode"
      Barcode.FORMAT_CODE_128 -> "code128"
      Barcode.FORMAT_CODE_39 -> "code39"
      Barcode.FORMAT_CODE_93 -> "code93"
      Barcode.FORMAT_CODABAR -> "codabar"
      Barcode.FORMAT_DATA_MATRIX -> "dataMatrix"
      Barcode.FORMAT_EAN_13 -> "ean13"
      Barcode.FORMAT_EAN_8 -> "ean8"
      Barcode.FORMAT_ITF -> "itf"
      Barcode.FORMAT_UPC_A -> "upcA"
      Barcode.FORMAT_UPC_E -> "upcE"
      Barcode.FORMAT_PDF417 -> "pdf417"
      Barcode.FORMAT_AZTEC -> "aztec"
      else -> "all"
    }
  }
}
