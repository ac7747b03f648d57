/*
 * Opens and runs barcode scanning sessions on Android. A session shows either a full-screen
 * overlay or a view embedded in a caller's FrameLayout, and ML Kit reads the frames of its CameraX
 * preview; a separate path decodes one album image once. ScanCaptureNative is the entry point: it
 * checks that the camera and ML Kit classes are present, keeps the single active
 * ScanCaptureSession, and hands control calls to that session on the main thread when the scanner
 * id matches or is blank. Each frame goes through format and length filters and sorting, then
 * fallback crops for small linear, Data Matrix and QR codes, optional full-resolution stills, and
 * finally multi-code selection, de-duplication or delivery through the callbacks. Top-level
 * helpers parse format lists and JSON style settings, encode result payloads and load UI images
 * from data URIs, content URIs, files or assets.
 */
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
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * 原生扫码 Bridge：
 * - open: 打开扫码覆盖层（CameraX + MLKit）。
 * - stop/destroy: 关闭当前会话。
 * - pause/resume: 暂停/恢复当前会话的识别。
 */
object ScanCaptureNative {
  private const val TAG = "lizhao-scan-pro"
  /**
   * Class names looked up by reflection before any session or album decode starts;
   * findMissingDependency reports the first one that cannot be loaded, in this array order, so a
   * missing preview class is named before a missing ML Kit class.
   */
  private val requiredClassNames = arrayOf(
    "androidx.camera.view.PreviewView",
    "androidx.camera.core.ImageAnalysis",
    "androidx.camera.lifecycle.ProcessCameraProvider",
    "com.google.mlkit.vision.barcode.BarcodeScanning",
    "com.google.android.gms.tasks.OnSuccessListener"
  )
  /**
   * The one session that control calls reach. Each open dismisses the previous session first, and
   * a session clears this field on dismissal only if it is still the one stored here.
   */
  private var activeSession: ScanCaptureSession? = null
  /**
   * Shared by every session that has diagnostics enabled; getDebugTrace and clearDebugTrace read
   * and reset it from the bridge side.
   */
  internal val diagnosticBuffer = ScanDiagnosticBuffer()

  fun getDebugTrace(): String = diagnosticBuffer.snapshot()

  fun clearDebugTrace() {
    diagnosticBuffer.clear()
  }

  /**
   * Starts a scanner inside host with no overlay chrome and returns whether it was mounted. It can
   * be called from any thread: on the main thread it opens directly, otherwise it blocks until the
   * main-thread open has run or the wait below gives up.
   */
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
    // The Activity is found by unwrapping host's context; without one no camera can be bound, so
    // the call fails before touching the UI thread.
    val activity = findActivity(host.context)
    if (activity == null) {
      val message = "嵌入式扫码启动失败：无法获取 Activity"
      Log.e(TAG, message)
      onError(message)
      return false
    }

    // Already on the main thread: opening inline avoids posting to the same looper and then
    // blocking it with the latch, which could never count down.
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
    // wait is at most 2 seconds for the block to begin. After a timeout the queued block is
    // cancelled, and this calls onError and returns false; a block already begun is waited for.
    val latch = CountDownLatch(1)
    // Set by the UI block and read after the latch is released, so the boolean crosses threads
    // safely.
    val result = AtomicBoolean(false)
    // Whichever side sets this flag first decides the outcome: the UI block runs the open, or the
    // waiting caller abandons it after a timeout or interrupt.
    val started = AtomicBoolean(false)
    activity.runOnUiThread(Runnable {
      // The caller already gave up, so the late block does nothing; this keeps a session from
      // being mounted after false has been returned.
      if (!started.compareAndSet(false, true)) return@Runnable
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
      // A true await means the block ran. On timeout the caller tries to claim started; if the UI
      // block already claimed it, the open is under way and its result is awaited instead of being
      // reported as a failure.
      if (!latch.await(2, TimeUnit.SECONDS) && started.compareAndSet(false, true)) {
        onError("嵌入式扫码启动失败：等待主线程超时")
        false
      } else {
        // Returns at once after a successful first await; in the race case above it blocks until
        // openEmbeddedOnUi finishes, however long that takes.
        latch.await()
        result.get()
      }
    } catch (_: InterruptedException) {
      // The interrupt flag is set again so the caller's thread can still see that it was
      // interrupted after this false return. A queued block not yet begun is cancelled too.
      started.set(true)
      Thread.currentThread().interrupt()
      onError("嵌入式扫码启动失败：等待主线程被中断")
      false
    }
  }

  /**
   * Main-thread half of openEmbedded. It rejects conflicting options and missing dependencies,
   * replaces the active session and mounts the new one, turning any exception during construction
   * or mounting into onError and false.
   */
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
    // Capture-on-success and multi-code selection exclude each other; the same numbered error is
    // raised by open, so both entry points report it the same way.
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

    // Dismissing first frees the camera and runs the old session's onSessionDismissed, which nulls
    // activeSession while it still points to that session.
    activeSession?.dismissSilently()

    try {
      // Embedded sessions get no close, album, torch or continuous buttons, scan frame or mask, so
      // every label and image argument is null. Numbers are coerced: a negative interval or length
      // becomes 0, and a zoom of 0.5 becomes 1.0.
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
            // The identity check stops a session dismissed later, for example by a delayed error,
            // from clearing a newer session that has already replaced it.
            activeSession = null
          }
        }
      )
      // Stored before showEmbedded so that a failure inside it is cleared by the catch below and
      // the half-built session cannot receive control calls.
      activeSession = session
      session.showEmbedded()
      Log.d(TAG, "嵌入式扫码已挂载：scannerId=$scannerId")
      return true
    } catch (throwable: Throwable) {
      // Constructor or mount failures leave no session behind. Camera binding fails later and
      // asynchronously; that path reports through the session's own onError and dismissal.
      activeSession = null
      val message = "嵌入式扫码初始化失败：${throwable.message ?: "未知错误"}"
      Log.e(TAG, message, throwable)
      onError(message)
      return false
    }
  }

  /**
   * Opens the full-screen scanner on the main thread. It returns nothing, and every failure,
   * including the option conflict and missing classes, arrives through onError; results and
   * overlay events arrive through the callbacks.
   */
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
    // Every step, including the check for and dismissal of the previous session, runs on the UI
    // thread, so activeSession is only replaced there.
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
        // Full-screen sessions always render multi-code markers natively and take the default
        // embedded wait as their base. The separate full-screen wait, when given and finite,
        // overrides it inside the session.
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
          multiCodeDetectionWaitMs = DEFAULT_MULTI_CODE_DETECTION_WAIT_MS,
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
              activeSession = null
            }
          }
        )
        // The session is stored before show() so that diagnosticOpenFailed in the catch can still
        // reach it if show() throws.
        activeSession = session
        session.show()
      } catch (throwable: Throwable) {
        // activeSession is non-null here only when show() threw after the assignment above; if the
        // constructor threw, the previous session has already cleared the field and nothing is
        // recorded.
        activeSession?.diagnosticOpenFailed(throwable)
        activeSession = null
        Log.e(TAG, "open scanner failed", throwable)
        // 初始化异常统一收敛为 onError。
        onError("camera init failed: ${throwable.message ?: "unknown"}")
      }
    }
  }


  /**
   * Decodes one image picked from the album. ML Kit reads the whole image first and a linear-code
   * fallback on a cropped, enlarged copy runs only when that finds nothing. The first sorted
   * result plus a payload of all delivered results goes to onResult, and every failure goes to
   * onError.
   */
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

      // A URI that cannot be parsed fails here, before any scanner is built.
      val uri = runCatching { Uri.parse(uriText) }.getOrNull()
      if (uri == null) {
        onError("album decode failed: invalid uri")
        return@runOnUi
      }

      Log.d(TAG, "decode album image: scannerId=$scannerId uri=$uri")

      // The same format parsing as live scanning, so an invalid name in the list leaves the client
      // reading all formats while selectAlbumBarcodeResults then drops every code, and the user
      // sees the no-code error.
      val requestedFormats = parseRequestedFormats(formatsCsv.orEmpty())
      val resolvedMinBarcodeLength = minBarcodeLength.toInt().coerceAtLeast(0)
      val barcodeScanner = buildBarcodeScannerForFormats(requestedFormats)

      // ML Kit continuations and listeners run on the main executor, so onResult and onError are
      // called on the UI thread.
      val executor = ContextCompat.getMainExecutor(activity)
      // 仅当当前会话与该 scannerId 匹配且开启诊断时记录相册解码耗时。
      val albumSession = activeSession?.takeIf {
        it.scannerId == scannerId && it.hasDiagnostics()
      }
      // 0 is only a placeholder; it is never read when albumSession is null.
      val startedAt = if (albumSession != null) SystemClock.elapsedRealtime() else 0L

      // fromFilePath reads and decodes the file; if that fails the freshly built client will not
      // be used, so it is closed here because the completion listener that normally closes it is
      // never attached.
      val inputImage = try {
        InputImage.fromFilePath(activity, uri)
      } catch (throwable: Throwable) {
        try {
          barcodeScanner.close()
        } catch (_: Throwable) {
        }
        onError("album decode failed: ${throwable.message ?: "read image failed"}")
        return@runOnUi
      }

      // A failed first pass is rethrown so the failure listener reports it. An empty pass is not
      // an error: it falls through to the linear fallback, which returns an empty list for formats
      // with no linear member.
      val decodeTask = barcodeScanner.process(inputImage)
        .continueWithTask(executor) { task ->
          if (!task.isSuccessful) {
            throw task.exception ?: RuntimeException("album decode failed")
          }
          val rawResults = task.result ?: emptyList()
          val fullImageResults = selectAlbumBarcodeResults(
            barcodes = rawResults,
            requestedFormats = requestedFormats,
            minBarcodeLength = resolvedMinBarcodeLength,
            returnAllResults = returnAllResults
          )
          // Full-image hits win outright; the fallback is skipped, which keeps the common case to
          // one ML Kit pass.
          if (fullImageResults.isNotEmpty()) {
            Tasks.forResult(fullImageResults)
          } else {
            decodeAlbumLinearBarcodeFallback(
              activity = activity,
              uri = uri,
              requestedFormats = requestedFormats,
              minBarcodeLength = resolvedMinBarcodeLength,
              returnAllResults = returnAllResults,
              mlKitExecutor = executor
            )
          }
        }

      // Attached before the listeners below, so the diagnostic completion handler is registered on
      // the same task chain.
      albumSession?.observeDiagnosticAlbumTask(decodeTask, startedAt)

      // An empty list after both passes is reported as an error, not as a result, so callers
      // always get a value in onResult.
      decodeTask
        .addOnSuccessListener(executor) { results ->
          val selectedResult = results.firstOrNull()
          if (selectedResult == null) {
            onError("album decode failed: no code recognized")
            return@addOnSuccessListener
          }
          // Never null here because results is non-empty; the empty-string fallback below only
          // satisfies the type.
          val encoded = encodeNativeResultsPayload(results)
          // Feedback plays before the callback, on the main thread, matching the order used for
          // live results.
          ScanFeedback.play(activity, beepOnScan, vibrateOnScan)
          albumSession?.diagnosticDelivery(
            route = "相册",
            count = results.size,
            format = selectedResult.formatName
          )
          // The first argument set comes from the first result, which sorting has placed first,
          // and the payload carries every result when returnAllResults is on.
          onResult(
            selectedResult.value,
            selectedResult.formatName,
            selectedResult.rawType,
            encoded ?: ""
          )
        }
        .addOnFailureListener(executor) { error ->
          onError("album decode failed: ${error.message ?: "unknown"}")
        }
        .addOnCompleteListener(executor) {
          // 释放扫描器资源。
          try {
            barcodeScanner.close()
          } catch (_: Throwable) {
          }
        }
    }
  }

  /**
   * Same behavior as destroy: both dismiss the matching session, and neither reports an error when
   * nothing matches.
   */
  fun stop(scannerId: String) {
    dismissMatching(scannerId)
  }

  fun destroy(scannerId: String) {
    dismissMatching(scannerId)
  }

  /**
   * Dismisses whichever session is active, regardless of id, on that session's Activity thread.
   */
  fun destroyAll() {
    val session = activeSession ?: return
    runOnUi(session.activity) {
      session.dismissSilently()
    }
  }

  /**
   * Pause only gates analyzeFrame and readHighResolution; the preview and camera binding stay
   * live.
   */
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
      // activeSession is read after the post, on the main thread, unlike withSession, which reads
      // it on the calling thread before posting.
      val session = activeSession ?: return@Runnable
      if (session.scannerId == scannerId) {
        session.setAutoZoom(enabled)
      }
    }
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

  /**
   * x and y are view pixels of the session's preview, as used by its metering point factory.
   */
  fun focusAt(scannerId: String, x: Number, y: Number) {
    withSession(scannerId) { session ->
      session.focusAt(x.toFloat(), y.toFloat())
    }
  }

  /**
   * Forwards an arbitrary payload to the session's own event callback under the fixed type
   * "nativeMessage"; after dismissal emitOverlayEvent drops it.
   */
  fun postOverlayMessage(scannerId: String, payload: String?) {
    withSession(scannerId) { session ->
      session.emitOverlayEvent("nativeMessage", payload)
    }
  }

  /**
   * A blank id matches any active session; a non-blank id that differs leaves the session
   * untouched, for example stop("a") while "b" runs.
   */
  private fun dismissMatching(scannerId: String) {
    val session = activeSession ?: return
    if (scannerId.isNotBlank() && session.scannerId != scannerId) {
      return
    }
    runOnUi(session.activity) {
      session.dismissSilently()
    }
  }

  /**
   * The session is captured before posting, so a block posted just before a replacement still runs
   * against the older session, whose calls check their own dismissed flag.
   */
  private fun withSession(
    scannerId: String,
    block: (ScanCaptureSession) -> Unit
  ) {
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
   * Runs inline when already on the main looper, so callers on the UI thread get synchronous
   * effects; otherwise runOnUiThread posts the block.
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

  /**
   * Walks ContextWrapper.baseContext links until it reaches an Activity; a context that is neither
   * an Activity nor a wrapper ends the walk with null.
   */
  private fun findActivity(context: Context?): Activity? {
    var current = context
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

  /**
   * Any Throwable from Class.forName, including linkage errors as well as ClassNotFoundException,
   * counts as missing.
   */
  private fun findMissingDependency(): String? {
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
    // Any value not listed, including an unknown or combined constant, maps to "all".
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

private const val ANDROID_DIAGNOSTIC_REVISION = "20260929-r1"
private const val ANDROID_BUILD_TAG = "example-scan-pro/android@1.0.82"
/**
 * Delay between dismissal and analysis executor shutdown, giving frames already queued on that
 * executor time to drain.
 */
private const val CAMERA_EXECUTOR_SHUTDOWN_DELAY_MS = 2_500L
/**
 * RESULTS_FIELD_SEPARATOR and RESULTS_ITEM_SEPARATOR split fields and items in
 * encodeNativeResultsPayload; sanitizePayloadField turns them into spaces inside values so the
 * payload can be split back unambiguously.
 */
private const val RESULTS_FIELD_SEPARATOR = '\u001E'
private const val RESULTS_ITEM_SEPARATOR = '\u001F'

/**
 * Task APIs only accept Exception, so an Error is wrapped with its message (or a default) and kept
 * as the cause.
 */
internal fun toTaskException(error: Throwable): Exception {
	return when (error) {
		is Exception -> error
		else -> RuntimeException(error.message ?: "扫码任务执行失败", error)
	}
}

/** 中文注释：格式名到 ML Kit 数值位掩码的映射。 */
internal fun toMlKitFormatValue(formatName: String): Int? {
	// Exact, case-sensitive match: "QRCode" or " qrCode" returns null, which
	// normalizeRequestedFormatName turns into the invalid marker after trimming.
	return when (formatName) {
		"qrCode" -> Barcode.FORMAT_QR_CODE
		"code39" -> Barcode.FORMAT_CODE_39
		"code93" -> Barcode.FORMAT_CODE_93
		"code128" -> Barcode.FORMAT_CODE_128
		"dataMatrix" -> Barcode.FORMAT_DATA_MATRIX
		"ean8" -> Barcode.FORMAT_EAN_8
		"ean13" -> Barcode.FORMAT_EAN_13
		"itf" -> Barcode.FORMAT_ITF
		"upcA" -> Barcode.FORMAT_UPC_A
		"upcE" -> Barcode.FORMAT_UPC_E
		"pdf417" -> Barcode.FORMAT_PDF417
		"aztec" -> Barcode.FORMAT_AZTEC
		"codabar" -> Barcode.FORMAT_CODABAR
		else -> null
	}
}

/**
 * Sentinel kept in a format set to mean the caller asked for a name that does not exist; it never
 * matches a real format name.
 */
private const val INVALID_REQUESTED_FORMAT = "__invalid__"

/**
 * Blank items and "all" return null, so they are dropped from the set and impose no restriction; a
 * known name is kept; anything else becomes the marker.
 */
private fun normalizeRequestedFormatName(formatName: String): String? {
	val normalized = formatName.trim()
	if (normalized.isBlank() || normalized == "all") {
		return null
	}
	return if (toMlKitFormatValue(normalized) != null) normalized else INVALID_REQUESTED_FORMAT
}

/** 中文注释：解析逗号分隔的格式列表；只要含非法格式，就只返回非法标记。 */
internal fun parseRequestedFormats(formatsCsv: String): Set<String> {
	// Example: "qrCode, ean13,,all" gives {qrCode, ean13}; "all" alone or "" gives the empty set,
	// meaning every format; "qrCode,foo" gives only the marker.
	val formats = formatsCsv
		.split(",")
		.mapNotNull(::normalizeRequestedFormatName)
		.toSet()
	return if (INVALID_REQUESTED_FORMAT in formats) {
		setOf(INVALID_REQUESTED_FORMAT)
	} else {
		formats
		}
}

/**
 * True only for sets produced by parseRequestedFormats from a list holding an unknown name.
 */
internal fun isInvalidRequestedFormats(formats: Set<String>): Boolean = INVALID_REQUESTED_FORMAT in formats

/**
 * Same mapping as toFormatName in ScanCaptureNative; this copy is the one used by the result
 * filters in this file.
 */
private fun toFormatNameByRawValue(format: Int): String {
	return when (format) {
		Barcode.FORMAT_QR_CODE -> "qrCode"
		Barcode.FORMAT_CODE_39 -> "code39"
		Barcode.FORMAT_CODE_93 -> "code93"
		Barcode.FORMAT_CODE_128 -> "code128"
		Barcode.FORMAT_DATA_MATRIX -> "dataMatrix"
		Barcode.FORMAT_EAN_8 -> "ean8"
		Barcode.FORMAT_EAN_13 -> "ean13"
		Barcode.FORMAT_ITF -> "itf"
		Barcode.FORMAT_UPC_A -> "upcA"
		Barcode.FORMAT_UPC_E -> "upcE"
		Barcode.FORMAT_PDF417 -> "pdf417"
		Barcode.FORMAT_AZTEC -> "aztec"
		Barcode.FORMAT_CODABAR -> "codabar"
		else -> "all"
	}
}

/** 中文注释：Code 128 的原始值去掉 `]C1` 前缀。 */
internal fun normalizeBarcodeValue(rawValue: String, formatName: String): String {
	// Example: a Code 128 value "]C1123456" becomes "123456"; the same text in any other format is
	// left unchanged.
	return if (formatName == "code128" && rawValue.startsWith("]C1")) {
		rawValue.substring(3)
	} else {
		rawValue
	}
}

/**
 * Builds an ML Kit client restricted to the given names. An empty set gives the default client,
 * which reads all formats, and so does the invalid marker; callers then drop everything through
 * their format filter.
 */
internal fun buildBarcodeScannerForFormats(formats: Set<String>): BarcodeScanner {
	if (formats.isEmpty() || isInvalidRequestedFormats(formats)) {
		return BarcodeScanning.getClient()
	}

	// Names are mapped to constants and duplicates removed; names that map to nothing are skipped,
	// so the list is empty only if no name in the set is known.
	val formatValues = formats.mapNotNull { toMlKitFormatValue(it) }.distinct()
	// setBarcodeFormats takes one required format plus varargs, hence the split into first and the
	// rest.
	val first = formatValues.first()
	val rest = formatValues.drop(1).toIntArray()
	val builder = BarcodeScannerOptions.Builder()
	if (rest.isNotEmpty()) {
		builder.setBarcodeFormats(first, *rest)
	} else {
		builder.setBarcodeFormats(first)
	}
	return BarcodeScanning.getClient(builder.build())
}

/** 中文注释：按请求格式和最小长度过滤条码，排序后返回首个或全部结果。 */
internal fun selectAlbumBarcodeResults(
	barcodes: List<Barcode>,
	requestedFormats: Set<String>,
	minBarcodeLength: Int,
	returnAllResults: Boolean
): List<NativeScanResult> {
	// Turns raw album hits into results. A hit is skipped when its value is blank, the request is
	// invalid, its format was not requested, or it is a linear code shorter than minBarcodeLength.
	val results = mutableListOf<NativeScanResult>()
	for (barcode in barcodes) {
		if (barcode.rawValue.isNullOrBlank()) {
			continue
		}
		val formatName = toFormatNameByRawValue(barcode.format)
		val rawValue = barcode.rawValue ?: continue
		val value = normalizeBarcodeValue(rawValue, formatName)
		if (
			value.isBlank() ||
			isInvalidRequestedFormats(requestedFormats) ||
			(requestedFormats.isNotEmpty() && formatName !in requestedFormats) ||
			!passesLengthFilter(value, formatName, minBarcodeLength)
		) {
			continue
		}
		// Area is the bounding-box pixel area, 0 when ML Kit gives no box; it is the ordering key
		// that sortBarcodeResults uses after length.
		val area = barcode.boundingBox?.let { it.width() * it.height() } ?: 0
		// The format name is also passed as the rawType, so payloads carry the same string twice.
		results.add(NativeScanResult(value, formatName, formatName, area))
	}
	if (results.isEmpty()) {
		return emptyList()
	}
	sortBarcodeResults(results)
	if (!returnAllResults) {
		// Single-result mode returns only the best after sorting, for example the longest of two
		// linear codes.
		return listOf(results.first())
	}
	return results
}

/**
 * A linear fallback hit is accepted once the same value has been read in 2 fallback passes less
 * than 1400 ms apart; history older than 4500 ms is pruned.
 */
private const val LINEAR_FALLBACK_CONFIRM_HITS = 2
private const val LINEAR_FALLBACK_CONFIRM_MAX_MS = 1_400L
private const val LINEAR_FALLBACK_HISTORY_MAX_MS = 4_500L
private const val LINEAR_FALLBACK_FAST_RETRY_WINDOW_MS = 1_500L
/**
 * After an unconfirmed hit, up to 2 retries run 200 ms apart within the next 1500 ms instead of
 * the normal 650 ms spacing, so confirmation can come within about 200 ms.
 */
private const val LINEAR_FALLBACK_FAST_RETRY_INTERVAL_MS = 200L
private const val LINEAR_FALLBACK_FAST_RETRY_BUDGET = 2
private const val ORDINARY_LINEAR_HISTORY_MAX_MS = 4_500L
private const val LINEAR_BARCODE_FALLBACK_MIN_INTERVAL_MS = 650L
/**
 * Fallback crops are enlarged 2x but capped at a 2048-pixel longest edge; album images are first
 * sampled down to about 1024 pixels.
 */
private const val LINEAR_BARCODE_FALLBACK_SCALE = 2f
private const val LINEAR_BARCODE_FALLBACK_INPUT_MAX_EDGE = 1024
private const val LINEAR_BARCODE_FALLBACK_MAX_EDGE = 2048
/**
 * The Data Matrix crop covers the scan frame plus 12 percent of its size on each side, and is
 * tried at most every 450 ms.
 */
private const val DATA_MATRIX_CROP_PADDING_RATIO = 0.12f
private const val DATA_MATRIX_FALLBACK_MIN_INTERVAL_MS = 450L
/**
 * Embedded multi-code wait defaults to 500 ms and is clamped to 200 through 1500 ms; full-screen
 * sessions may use up to 3000 ms, and a lone code may be held for up to 3000 ms more.
 */
private const val DEFAULT_MULTI_CODE_DETECTION_WAIT_MS = 500L
private const val MIN_MULTI_CODE_DETECTION_WAIT_MS = 200L
private const val MAX_MULTI_CODE_DETECTION_WAIT_MS = 1_500L
private const val FULL_SCREEN_MULTI_CODE_DETECTION_WAIT_MS = 3_000L
private const val FULL_SCREEN_MULTI_CODE_POTENTIAL_WAIT_MS = 3_000L
/**
 * A code read only from a full-resolution still stays eligible for 1500 ms; each detection allows
 * at most 2 stills, 1500 ms apart, each preceded by a 350 ms focus wait.
 */
private const val MULTI_CODE_HIGH_RESOLUTION_GRACE_MS = 1_500L
private const val MULTI_CODE_HIGH_RESOLUTION_RETRY_GRACE_MS = 1_500L
private const val MULTI_CODE_HIGH_RESOLUTION_FOCUS_WAIT_MS = 350L
private const val MAX_MULTI_CODE_HIGH_RESOLUTION_ATTEMPTS = 2
/**
 * A code seen live must be seen at least twice and last seen within 350 ms to be offered for
 * selection.
 */
private const val MULTI_CODE_SELECTION_REQUIRED_HITS = 2
private const val MULTI_CODE_SELECTION_STALE_MS = 350L
/**
 * Minimum marker size in dp, so a small style size still gives a finger-sized target.
 */
private const val MULTI_CODE_SELECTION_TOUCH_TARGET_DP = 44
/**
 * Fallback marker colours, used when the style JSON omits a colour or gives one that fails the
 * strict pattern.
 */
private const val DEFAULT_MULTI_CODE_MARKER_BACKGROUND_COLOR = "#5046EE"
private const val DEFAULT_MULTI_CODE_MARKER_FOREGROUND_COLOR = "#FFFFFF"
private const val DEFAULT_MULTI_CODE_MARKER_BORDER_COLOR = "#FFFFFF"
private const val EMBEDDED_MULTI_CODE_DIAGNOSTICS_MIN_INTERVAL_MS = 350L
private const val EMBEDDED_MULTI_CODE_DIAGNOSTICS_SAME_SIGNATURE_INTERVAL_MS = 1_500L
/**
 * Accepts only "#" followed by exactly 6 or 8 hex digits; names like "red" or short forms like
 * "#fff" are rejected for marker colours.
 */
private val STRICT_UI_COLOR_PATTERN = Regex("^#[0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?$")
/**
 * Formats the linear fallback may read; requestedLinearBarcodeFormats intersects requests with
 * this set.
 */
private val LINEAR_BARCODE_FORMAT_NAMES = setOf(
	"codabar",
	"code39",
	"code93",
	"code128",
	"ean8",
	"ean13",
	"itf",
	"upcA",
	"upcE"
)

/**
 * Null, non-numeric, NaN and infinite inputs give the 500 ms default; others are truncated and
 * clamped, so 120.7 gives 200, 900 stays 900 and 5000 gives 1500.
 */
internal fun normalizeMultiCodeDetectionWaitMs(value: Number?): Long {
	val raw = runCatching { value?.toDouble() }.getOrNull()
	if (raw == null || raw.isNaN() || raw.isInfinite()) {
		return DEFAULT_MULTI_CODE_DETECTION_WAIT_MS
	}
	return raw.toLong().coerceIn(MIN_MULTI_CODE_DETECTION_WAIT_MS, MAX_MULTI_CODE_DETECTION_WAIT_MS)
}

/** 中文注释：全屏多码等待时长限制在 200 到 3000 毫秒之间，非有限值返回 null。 */
internal fun normalizeFullScreenMultiCodeDetectionWaitMs(value: Number?): Long? {
	// The abs check fails for NaN and both infinities, returning null so the caller falls back to
	// the embedded wait; 100 gives 200 and 2500.9 gives 2500.
	val raw = value?.toDouble()?.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE } ?: return null
	return raw.coerceIn(
		minimumValue = MIN_MULTI_CODE_DETECTION_WAIT_MS.toDouble(),
		maximumValue = FULL_SCREEN_MULTI_CODE_DETECTION_WAIT_MS.toDouble()
	).toLong()
}

/**
 * An invalid request gives no linear formats, an empty request gives all nine, and otherwise the
 * intersection: {qrCode, ean13} gives {ean13}.
 */
internal fun requestedLinearBarcodeFormats(requestedFormats: Set<String>): Set<String> {
	if (isInvalidRequestedFormats(requestedFormats)) {
		return emptySet()
	}
	if (requestedFormats.isEmpty()) {
		return LINEAR_BARCODE_FORMAT_NAMES
	}

	return requestedFormats.intersect(LINEAR_BARCODE_FORMAT_NAMES)
}

/** 中文注释：判断是否存在可执行线性 fallback 的格式。 */
internal fun hasRequestedLinearBarcodeFallback(requestedFormats: Set<String>): Boolean {
	return requestedLinearBarcodeFormats(requestedFormats).isNotEmpty()
}

/** 中文注释：小尺寸长扁图（宽不小于高的 3 倍）保留完整条带，不做裁切。 */
private fun shouldPreserveAlbumLinearEdges(originalWidth: Int, originalHeight: Int): Boolean {
	return originalWidth > 0 &&
		originalHeight > 0 &&
		maxOf(originalWidth, originalHeight) <= LINEAR_BARCODE_FALLBACK_INPUT_MAX_EDGE &&
		originalWidth >= originalHeight * 3L
}

/**
 * Centred crop keeping 92 percent of the width and 72 percent of the height: for 1000x800 that is
 * Rect(40, 112, 960, 688). Zero or negative sizes are raised to 1 so the rect is never empty.
 */
private fun albumLinearFallbackCropRect(
	bitmapWidth: Int,
	bitmapHeight: Int,
	originalWidth: Int = bitmapWidth,
	originalHeight: Int = bitmapHeight
): Rect {
	val width = bitmapWidth.coerceAtLeast(1)
	val height = bitmapHeight.coerceAtLeast(1)
	if (shouldPreserveAlbumLinearEdges(originalWidth, originalHeight)) {
		return Rect(0, 0, width, height)
	}
	val cropWidth = (width * 0.92f).toInt().coerceIn(1, width)
	val cropHeight = (height * 0.72f).toInt().coerceIn(1, height)
	val left = ((width - cropWidth) / 2).coerceAtLeast(0)
	val top = ((height - cropHeight) / 2).coerceAtLeast(0)
	return Rect(
		left,
		top,
		(left + cropWidth).coerceAtMost(width),
		(top + cropHeight).coerceAtMost(height)
	)
}

/** 中文注释：按旋转角度把亮度平面中的裁切区域复制为灰度 ARGB 像素；参数或缓冲区越界时返回 null。 */
internal fun copyLinearLumaRoi(
	buffer: ByteBuffer,
	sourceWidth: Int,
	sourceHeight: Int,
	rowStride: Int,
	pixelStride: Int,
	rotationDegrees: Int,
	crop: Rect
): IntArray? {
	// Rejects sizes and strides that would make the index arithmetic below meaningless.
	if (sourceWidth <= 0 || sourceHeight <= 0 || rowStride <= 0 || pixelStride <= 0) return null
	// Only right-angle rotations are mapped; anything else, such as 45, returns null.
	if (rotationDegrees !in setOf(0, 90, 180, 270)) return null
	// The crop is given in upright (display) coordinates, so for 90 and 270 the width and height
	// swap.
	val displayWidth = if (rotationDegrees == 90 || rotationDegrees == 270) sourceHeight else sourceWidth
	val displayHeight = if (rotationDegrees == 90 || rotationDegrees == 270) sourceWidth else sourceHeight
	// The crop must lie inside the upright image and be non-empty; no clamping is done here.
	if (crop.left < 0 || crop.top < 0 || crop.right > displayWidth || crop.bottom > displayHeight || crop.width() <= 0 || crop.height() <= 0) return null
	// Bytes one row of pixels spans: width 640 with pixel stride 2 gives 1279; it must fit inside
	// rowStride or rows would overlap.
	val maxPixelIndex = ((sourceWidth - 1L) * pixelStride) + 1L
	val base = buffer.position().toLong()
	// Absolute index of the last byte the loop can read, checked against the buffer limit before
	// any get.
	val maxBufferIndex = base + ((sourceHeight - 1L) * rowStride) + maxPixelIndex - 1L
	val pixels = crop.width().toLong() * crop.height().toLong()
	// The pixel count must fit in an Int array; a wider product returns null rather than
	// overflowing.
	if (maxPixelIndex > rowStride.toLong() || maxBufferIndex >= buffer.limit().toLong() || pixels > Int.MAX_VALUE.toLong()) return null
	val out = IntArray(pixels.toInt())
	var offset = 0
	for (displayY in crop.top until crop.bottom) {
		for (displayX in crop.left until crop.right) {
			// Upright to sensor mapping. With rotation 90 and a 640x480 source, upright point (10,
			// 20) reads sensor (20, 479 - 10) = (20, 469).
			val sourceX = when (rotationDegrees) {
				90 -> displayY
				180 -> sourceWidth - 1 - displayX
				270 -> sourceWidth - 1 - displayY
				else -> displayX
			}
			val sourceY = when (rotationDegrees) {
				90 -> sourceHeight - 1 - displayX
				180 -> sourceHeight - 1 - displayY
				// For 270 the sensor row equals the upright x; the let only returns displayX.
				270 -> sourceX.let { displayX }
				else -> displayY
			}
			// Absolute get by index, so the buffer's position is read but never moved.
			val index = buffer.position() + (sourceY * rowStride) + (sourceX * pixelStride)
			val value = buffer.get(index).toInt() and 0xff
			// Luma becomes an opaque grey ARGB pixel: 0x80 gives 0xFF808080.
			out[offset++] = (0xff shl 24) or (value shl 16) or (value shl 8) or value
		}
	}
	return out
}

/**
 * Crops and enlarges a bitmap for a fallback read. The crop is clamped to at least one pixel
 * inside source, and the scale is 2x unless that would pass 2048 pixels on the longest edge.
 */
internal fun buildLinearFallbackBitmap(source: Bitmap, cropRect: Rect): Bitmap {
	val left = cropRect.left.coerceIn(0, source.width - 1)
	val top = cropRect.top.coerceIn(0, source.height - 1)
	val right = cropRect.right.coerceIn(left + 1, source.width)
	val bottom = cropRect.bottom.coerceIn(top + 1, source.height)

	val cropped = Bitmap.createBitmap(
		source,
		left,
		top,
		right - left,
		bottom - top
	)
	val longestEdge = maxOf(cropped.width, cropped.height).coerceAtLeast(1)
	// Example: a 920x576 crop gives 2048/920 = 2.23, so the scale stays 2 and the result is
	// 1840x1152; a 1500-pixel crop is scaled by 1.365 instead. 0.01 is a floor for degenerate
	// sizes.
	val scale = LINEAR_BARCODE_FALLBACK_SCALE.coerceAtMost(
		LINEAR_BARCODE_FALLBACK_MAX_EDGE.toFloat() / longestEdge.toFloat()
	).coerceAtLeast(0.01f)
	val scaledWidth = (cropped.width * scale).toInt().coerceAtLeast(1)
	val scaledHeight = (cropped.height * scale).toInt().coerceAtLeast(1)
	// A scale that leaves the size unchanged returns the crop itself; Bitmap.createBitmap may
	// return source when the crop is the whole bitmap, which callers check with !==.
	if (scaledWidth == cropped.width && scaledHeight == cropped.height) {
		return cropped
	}
	return try {
		Bitmap.createScaledBitmap(cropped, scaledWidth, scaledHeight, true)
	} finally {
		// Only the intermediate crop is recycled, never source, which belongs to the caller.
		if (cropped !== source && !cropped.isRecycled) {
			cropped.recycle()
		}
	}
}

/**
 * Decodes an album image at reduced size for the linear fallback. A bounds-only pass gives the
 * original size, the sample size doubles until the centred crop's longest edge is at most 1024,
 * and the sampled bitmap is cropped and enlarged.
 */
private fun decodeSampledAlbumLinearFallbackBitmap(
	activity: Activity,
	uri: Uri
): Bitmap? {
	val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
	activity.contentResolver.openInputStream(uri)?.use { input ->
		BitmapFactory.decodeStream(input, null, bounds)
	}
	// Unreadable streams or non-images leave bounds at 0 or below, returning null, which the
	// caller treats as no result.
	if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
		return null
	}

	// The sample size is derived from the centred crop size even for full strips, which are small
	// anyway: 4000x3000 gives a 3680x2160 crop, and 3680 / 4 = 920 gives sample size 4.
	val croppedWidth = bounds.outWidth * 0.92f
	val croppedHeight = bounds.outHeight * 0.72f
	val longestEdge = maxOf(croppedWidth, croppedHeight)
	var sampleSize = 1
	while (longestEdge / sampleSize > LINEAR_BARCODE_FALLBACK_INPUT_MAX_EDGE) {
		sampleSize *= 2
	}

	val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
	// A second stream is opened because the first was consumed by the bounds pass.
	val sampled = activity.contentResolver.openInputStream(uri)?.use { input ->
		BitmapFactory.decodeStream(input, null, options)
	} ?: return null
	// The preserve-edges decision uses the original size, not the sampled one, so sampling cannot
	// change the crop mode.
	val cropRect = albumLinearFallbackCropRect(
		sampled.width,
		sampled.height,
		bounds.outWidth,
		bounds.outHeight
	)
	val mode = if (shouldPreserveAlbumLinearEdges(bounds.outWidth, bounds.outHeight)) "full-strip" else "centered"
	// The sampled bitmap is freed before rethrowing, since no caller receives it on failure.
	val fallback = try {
		buildLinearFallbackBitmap(sampled, cropRect)
	} catch (error: Throwable) {
		if (!sampled.isRecycled) {
			sampled.recycle()
		}
		throw error
	}
	// When building returned sampled itself, it is kept because it is now the result.
	if (fallback !== sampled && !sampled.isRecycled) {
		sampled.recycle()
	}
	Log.d(
		"ScanCaptureNative",
		"androidAlbumLinearFallback：original=${bounds.outWidth}x${bounds.outHeight},mode=$mode,sample=$sampleSize,crop=${cropRect.width()}x${cropRect.height()},scaled=${fallback.width}x${fallback.height}"
	)
	return fallback
}

/**
 * 中文注释：相册线性条码回退：在后台线程解码采样并裁切的位图，再用只含线性格式的扫描器识别，
 * 最后按请求格式、最小长度和结果数量要求筛选。
 */
internal fun decodeAlbumLinearBarcodeFallback(
	activity: Activity,
	uri: Uri,
	requestedFormats: Set<String>,
	minBarcodeLength: Int,
	returnAllResults: Boolean,
	mlKitExecutor: Executor
): Task<List<NativeScanResult>> {
	// No linear format was requested, so the fallback finishes at once with no results and no
	// thread is created.
	val requestedLinearFormats = requestedLinearBarcodeFormats(requestedFormats)
	if (requestedLinearFormats.isEmpty()) {
		return Tasks.forResult(emptyList())
	}

	// A fresh single-thread executor per album decode keeps file reading off the main thread; it
	// is shut down when the task chain completes.
	val bitmapExecutor = Executors.newSingleThreadExecutor()
	val decodeInput = TaskCompletionSource<Bitmap?>()
	// execute can be rejected; the task then fails instead of never completing.
	try {
		bitmapExecutor.execute {
			try {
				decodeInput.setResult(
					decodeSampledAlbumLinearFallbackBitmap(activity, uri)
				)
			} catch (error: Throwable) {
				decodeInput.setException(toTaskException(error))
			}
		}
	} catch (error: Throwable) {
		decodeInput.setException(toTaskException(error))
	}
	return decodeInput.task
		.continueWithTask(mlKitExecutor) { prepareTask ->
			if (!prepareTask.isSuccessful) {
				throw prepareTask.exception ?: RuntimeException("album linear fallback prepare failed")
			}
			// A null bitmap means the image could not be decoded; that yields no results rather
			// than an error.
			val fallbackBitmap = prepareTask.result ?: return@continueWithTask Tasks.forResult(emptyList())
			// Every early exit frees the bitmap, because this continuation owns it from here on.
			val scanner = try {
				buildBarcodeScannerForFormats(requestedLinearFormats)
			} catch (error: Throwable) {
				if (!fallbackBitmap.isRecycled) {
					fallbackBitmap.recycle()
				}
				return@continueWithTask Tasks.forException(toTaskException(error))
			}
			val barcodeTask = try {
				scanner.process(InputImage.fromBitmap(fallbackBitmap, 0))
			} catch (error: Throwable) {
				try { scanner.close() } catch (_: Throwable) {}
				if (!fallbackBitmap.isRecycled) {
					fallbackBitmap.recycle()
				}
				return@continueWithTask Tasks.forException(toTaskException(error))
			}
			// The client is closed and the bitmap freed before success is checked, so both are
			// released on every outcome.
			barcodeTask.continueWith(mlKitExecutor) { fallbackTask ->
				try { scanner.close() } catch (_: Throwable) {}
				if (!fallbackBitmap.isRecycled) {
					fallbackBitmap.recycle()
				}
				if (!fallbackTask.isSuccessful) {
					throw fallbackTask.exception ?: RuntimeException("album linear fallback decode failed")
				}
				// Filtering uses the full requested set, not just the linear part, with the same
				// length and sorting rules as the first pass.
				selectAlbumBarcodeResults(
					barcodes = fallbackTask.result ?: emptyList(),
					requestedFormats = requestedFormats,
					minBarcodeLength = minBarcodeLength,
					returnAllResults = returnAllResults
				)
			}
		}
		.addOnCompleteListener(mlKitExecutor) {
			// Shutdown lets the single decode job finish; the listener runs once, on success or
			// failure.
			bitmapExecutor.shutdown()
		}
}

/**
 * Fields are sanitized so a value containing either separator cannot split into extra fields or
 * items.
 */
private fun sanitizePayloadField(value: String): String {
	return value
		.replace(RESULTS_ITEM_SEPARATOR.toString(), " ")
		.replace(RESULTS_FIELD_SEPARATOR.toString(), " ")
}

/**
 * 中文注释：把结果编码为分隔符字符串，每项依次为 value、format、rawType。
 */
internal fun encodeNativeResultsPayload(results: List<NativeScanResult>): String? {
	if (results.isEmpty()) {
		return null
	}

	return buildString {
		results.forEachIndexed { index, result ->
			if (index > 0) {
				append(RESULTS_ITEM_SEPARATOR)
			}

			append(sanitizePayloadField(result.value))
			append(RESULTS_FIELD_SEPARATOR)
			append(sanitizePayloadField(result.formatName))
			append(RESULTS_FIELD_SEPARATOR)
			append(sanitizePayloadField(result.rawType))
		}
	}
}

/** 中文注释：带预览坐标的结果编码为 JSON；任一结果缺少有效坐标时回退为普通 payload。 */
internal fun encodeLocatedNativeResultsPayload(
	results: List<NativeScanResult>,
	viewWidth: Int,
	viewHeight: Int
): String? {
	// No results or an unlaid view gives the plain separator payload instead of JSON.
	if (results.isEmpty() || viewWidth <= 0 || viewHeight <= 0) return encodeNativeResultsPayload(results)
	val payload = JSONArray()
	// All or nothing: the first result without bounds or eight corner values returns the plain
	// payload for the whole list, so callers never get a mix of located and unlocated items.
	results.forEach { result ->
		val bounds = result.previewBounds ?: return encodeNativeResultsPayload(results)
		val corners = result.previewCornerPoints ?: return encodeNativeResultsPayload(results)
		if (corners.size != 8 || bounds.width() <= 0f || bounds.height() <= 0f) return encodeNativeResultsPayload(results)
		// Normalized values are clamped so the box stays inside the unit square: view 1000 wide,
		// left 900 and width 200 give x 0.9 and width 0.1.
		val normalizedLeft = (bounds.left / viewWidth).coerceIn(0f, 1f)
		val normalizedTop = (bounds.top / viewHeight).coerceIn(0f, 1f)
		val normalizedWidth = (bounds.width() / viewWidth).coerceIn(0f, 1f - normalizedLeft)
		val normalizedHeight = (bounds.height() / viewHeight).coerceIn(0f, 1f - normalizedTop)
		val centerX = bounds.centerX().coerceIn(0f, viewWidth.toFloat())
		val centerY = bounds.centerY().coerceIn(0f, viewHeight.toFloat())
		payload.put(
			JSONObject()
				.put("value", result.value)
				.put("format", result.formatName)
				.put("rawType", result.rawType)
				.put("cornerPoints", JSONArray().also { points -> corners.forEach(points::put) })
				.put("bounds", JSONObject().put("x", bounds.left).put("y", bounds.top).put("width", bounds.width()).put("height", bounds.height()))
				.put("center", JSONObject().put("x", centerX).put("y", centerY))
				.put("normalizedBounds", JSONObject().put("x", normalizedLeft).put("y", normalizedTop).put("width", normalizedWidth).put("height", normalizedHeight))
				.put("normalizedCenter", JSONObject().put("x", (centerX / viewWidth).coerceIn(0f, 1f)).put("y", (centerY / viewHeight).coerceIn(0f, 1f)))
		)
	}
	return payload.toString()
}

/**
 * 中文注释：生成结果去重键；单结果模式只取首个结果的值。
 */
internal fun buildResultDedupeKey(results: List<NativeScanResult>, returnAllResults: Boolean): String {
	if (results.isEmpty()) {
		return ""
	}

	if (!returnAllResults) {
		return results.first().value
	}

	return results.joinToString(prefix = "", separator = "|") { it.value }
}

/**
 * Same membership as LINEAR_BARCODE_FORMAT_NAMES; decides both the length filter and the
 * length-first ordering.
 */
internal fun isLinearBarcodeFormat(formatName: String): Boolean {
	return formatName in setOf(
		"code128",
		"code39",
		"code93",
		"codabar",
		"itf",
		"ean13",
		"ean8",
		"upcA",
		"upcE"
	)
}

/**
 * Only linear formats are length-checked, and 0 or less disables the check: with 8, ean8 "1234567"
 * fails while a QR code of any length passes.
 */
internal fun passesLengthFilter(
	value: String,
	formatName: String,
	minBarcodeLength: Int
): Boolean {
	if (minBarcodeLength <= 0 || !isLinearBarcodeFormat(formatName)) {
		return true
	}

	return value.length >= minBarcodeLength
}

/**
 * When both are linear, the longer value comes first; otherwise, or on equal length, the larger
 * area comes first. For example code128 "12345678" precedes ean8 "1234" even if the latter's box
 * is bigger.
 */
internal fun sortBarcodeResults(results: MutableList<NativeScanResult>) {
	results.sortWith { left, right ->
		val leftIsLinearBarcode = isLinearBarcodeFormat(left.formatName)
		val rightIsLinearBarcode = isLinearBarcodeFormat(right.formatName)
		if (leftIsLinearBarcode && rightIsLinearBarcode) {
			val lengthCompare = right.value.length.compareTo(left.value.length)
			if (lengthCompare != 0) {
				return@sortWith lengthCompare
			}
		}

		right.area.compareTo(left.area)
	}
}

/**
 * Trimmed icon and text are joined with a space when both are present; otherwise the present one
 * is used, an image icon alone gives "", and nothing at all gives fallback. Example: (" ★ ", "关闭")
 * gives "★ 关闭".
 */
internal fun composeUiLabel(
	icon: String?,
	text: String?,
	fallback: String,
	hasImageIcon: Boolean = false
): String {
	val normalizedIcon = icon?.trim().orEmpty()
	val normalizedLabel = text?.trim().orEmpty()
	return when {
		normalizedIcon.isNotEmpty() && normalizedLabel.isNotEmpty() ->
			"$normalizedIcon $normalizedLabel"
		normalizedIcon.isNotEmpty() -> normalizedIcon
		normalizedLabel.isNotEmpty() -> normalizedLabel
		hasImageIcon -> ""
		else -> fallback
	}
}

/**
 * A blank source gives null, meaning no image; zero or negative sizes become null so the caller's
 * default size applies.
 */
internal fun buildUiImageSpec(
	src: String?,
	width: Number?,
	height: Number?,
	tintColor: String?
): UiImageSpec? {
	val normalizedSrc = src?.trim().orEmpty()

	if (normalizedSrc.isEmpty()) {
		return null
	}

	return UiImageSpec(
		src = normalizedSrc,
		widthDp = toPositiveInt(width),
		heightDp = toPositiveInt(height),
		tintColor = parseOptionalColor(tintColor)
	)
}

private fun toPositiveInt(value: Number?): Int? {
	if (value == null) {
		return null
	}

	val intValue = value.toInt()
	return if (intValue > 0) intValue else null
}

/**
 * Wraps buildUiBitmap's result in a drawable sized to the bitmap's pixels; null when no bitmap
 * could be built.
 */
private fun buildUiDrawable(
	context: Context,
	spec: UiImageSpec?,
	density: Float,
	defaultSizeDp: Int
): Drawable? {
	val bitmap = buildUiBitmap(context, spec, density, defaultSizeDp) ?: return null

	return BitmapDrawable(context.resources, bitmap).apply {
		setBounds(0, 0, bitmap.width, bitmap.height)
	}
}

/**
 * Loads the image, resizes it to the dp size times density (24 dp at density 2.75 gives 66 px, at
 * least 1) and, when a tint is set, repaints it.
 */
internal fun buildUiBitmap(
	context: Context,
	spec: UiImageSpec?,
	density: Float,
	defaultSizeDp: Int
): Bitmap? {
	if (spec == null) {
		return null
	}

	val rawBitmap = loadBitmapFromSource(context, spec.src) ?: return null
	val targetWidth = ((spec.widthDp ?: defaultSizeDp) * density).toInt().coerceAtLeast(1)
	val targetHeight = ((spec.heightDp ?: defaultSizeDp) * density).toInt().coerceAtLeast(1)
	val resizedBitmap = if (rawBitmap.width == targetWidth && rawBitmap.height == targetHeight) {
		rawBitmap
	} else {
		Bitmap.createScaledBitmap(rawBitmap, targetWidth, targetHeight, true)
	}

	val tintColor = spec.tintColor ?: return resizedBitmap
	// SRC_IN keeps the image's alpha and replaces every visible pixel with the tint colour, so an
	// icon's shape is kept in one colour.
	val tintedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
	val canvas = Canvas(tintedBitmap)
	val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
	}
	canvas.drawBitmap(resizedBitmap, 0f, 0f, paint)
	return tintedBitmap
}

/**
 * Tries the sources in order: data URI, content URI, file URI, absolute path or path under
 * filesDir, candidate paths under app directories, a bounded search of those directories by
 * suffix, asset candidates, then a bounded asset search. The first bitmap that decodes wins.
 */
private fun loadBitmapFromSource(context: Context, source: String): Bitmap? {
	val normalizedSource = source.trim()
	if (normalizedSource.isEmpty()) {
		return null
	}

	if (normalizedSource.startsWith("data:image", ignoreCase = true)) {
		return decodeDataUriBitmap(normalizedSource)
	}

	if (normalizedSource.startsWith("content://", ignoreCase = true)) {
		return runCatching {
			context.contentResolver.openInputStream(Uri.parse(normalizedSource))?.use { input ->
				BitmapFactory.decodeStream(input)
			}
		}.getOrNull()
	}

	if (normalizedSource.startsWith("file://", ignoreCase = true)) {
		// A file URI whose file cannot be decoded is not a dead end; the text is still tried by
		// the later path searches.
		val path = Uri.parse(normalizedSource).path
		if (!path.isNullOrBlank()) {
			val bitmap = BitmapFactory.decodeFile(path)
			if (bitmap != null) {
				return bitmap
			}
		}
	}

	if (normalizedSource.startsWith("/")) {
		val bitmap = BitmapFactory.decodeFile(normalizedSource)
		if (bitmap != null) {
			return bitmap
		}
	} else {
		// A relative source is first tried under the app's files directory.
		val file = File(context.filesDir, normalizedSource)
		if (file.exists()) {
			val bitmap = BitmapFactory.decodeFile(file.absolutePath)
			if (bitmap != null) {
				return bitmap
			}
		}
	}

	resolveFileCandidates(context, normalizedSource)
		.forEach { filePath ->
			val bitmap = BitmapFactory.decodeFile(filePath)
			if (bitmap != null) {
				return bitmap
			}
		}

	val fileSuffixPath = resolveFilePathBySuffix(context, normalizedSource)
	if (!fileSuffixPath.isNullOrBlank()) {
		val bitmap = BitmapFactory.decodeFile(fileSuffixPath)
		if (bitmap != null) {
			return bitmap
		}
	}

	resolveAssetCandidates(context, normalizedSource)
		.forEach { assetPath ->
			val bitmap = decodeAssetBitmap(context, assetPath)
			if (bitmap != null) {
				return bitmap
			}
		}

	val suffixMatchedAssetPath = resolveAssetPathBySuffix(context, normalizedSource)
	if (!suffixMatchedAssetPath.isNullOrBlank()) {
		val bitmap = decodeAssetBitmap(context, suffixMatchedAssetPath)
		if (bitmap != null) {
			return bitmap
		}
	}

	return null
}

/**
 * Each app storage directory and its parent, deduplicated in insertion order; null directories,
 * such as absent external storage, are skipped.
 */
private fun collectCandidateRoots(context: Context): List<File> {
	val roots = LinkedHashSet<File>()
	fun addRoot(file: File?) {
		if (file == null) {
			return
		}
		val absoluteFile = file.absoluteFile
		roots.add(absoluteFile)
		absoluteFile.parentFile?.let { roots.add(it.absoluteFile) }
	}

	addRoot(context.filesDir)
	addRoot(context.cacheDir)
	addRoot(context.dataDir)
	addRoot(context.getExternalFilesDir(null))
	addRoot(context.externalCacheDir)
	return roots.filter { it.path.isNotBlank() }
}

/**
 * Builds file paths for each root and variant, with and without www/ and _www/ prefixes, plus the
 * same under each apps/<name>/www directory found under a root; the set keeps the order of first
 * insertion.
 */
private fun resolveFileCandidates(context: Context, source: String): List<String> {
	val variants = buildAssetSourceVariants(source, includeLeafName = false)
	if (variants.isEmpty()) {
		return emptyList()
	}

	val roots = collectCandidateRoots(context)
	val candidates = LinkedHashSet<String>()

	fun pushFile(path: String) {
		val normalizedPath = path.replace("\\", "/")
		if (normalizedPath.isNotBlank()) {
			candidates.add(normalizedPath)
		}
	}

	roots.forEach { root ->
		variants.forEach { variant ->
			val normalizedVariant = variant.trim().removePrefix("/")
			if (normalizedVariant.isEmpty()) {
				return@forEach
			}

			pushFile(File(root, normalizedVariant).absolutePath)
			pushFile(File(root, "www/$normalizedVariant").absolutePath)
			pushFile(File(root, "_www/$normalizedVariant").absolutePath)

			val strippedVariant = normalizedVariant
				.removePrefix("_www/")
				.removePrefix("www/")
			if (strippedVariant.isNotEmpty()) {
				pushFile(File(root, strippedVariant).absolutePath)
				pushFile(File(root, "www/$strippedVariant").absolutePath)
				pushFile(File(root, "_www/$strippedVariant").absolutePath)
			}

			val appsDir = File(root, "apps")
			if (appsDir.exists() && appsDir.isDirectory) {
				appsDir.listFiles()?.forEach { appDir ->
					if (!appDir.isDirectory) {
						return@forEach
					}

					// A variant already written as apps/<name>/www/... for this app is made
					// relative, so the app prefix is not doubled.
					val appRelativeVariant = if (normalizedVariant.startsWith("apps/${appDir.name}/www/")) {
						normalizedVariant.removePrefix("apps/${appDir.name}/www/")
					} else {
						normalizedVariant
					}

					if (appRelativeVariant.isNotEmpty()) {
						pushFile(File(appDir, "www/$appRelativeVariant").absolutePath)
						val strippedAppVariant = appRelativeVariant
							.removePrefix("_www/")
							.removePrefix("www/")
						if (strippedAppVariant.isNotEmpty()) {
							pushFile(File(appDir, "www/$strippedAppVariant").absolutePath)
							pushFile(File(appDir, "www/_www/$strippedAppVariant").absolutePath)
						}
					}
				}
			}
		}
	}

	return candidates.toList()
}

/**
 * Maps a joined variant list to a found path; misses are stored as null, so a later identical
 * lookup returns without searching again for the life of the process.
 */
private val filePathResolveCache = mutableMapOf<String, String?>()

/**
 * Breadth-first search of the candidate roots for a child whose path ends with any variant, leaf
 * name included, going at most 7 directory levels below a root.
 */
private fun resolveFilePathBySuffix(context: Context, source: String): String? {
	val variants = buildAssetSourceVariants(source, includeLeafName = true)
	if (variants.isEmpty()) {
		return null
	}

	val cacheKey = variants.joinToString(separator = "|")
	if (filePathResolveCache.containsKey(cacheKey)) {
		return filePathResolveCache[cacheKey]
	}

	val queue = ArrayDeque<Pair<File, Int>>()
	val visited = HashSet<String>()
	collectCandidateRoots(context).forEach { queue.add(it to 0) }
	while (queue.isNotEmpty()) {
		val (current, depth) = queue.removeFirst()
		val normalizedCurrent = current.absolutePath.replace("\\", "/")
		if (!visited.add(normalizedCurrent) || !current.exists() || !current.isDirectory) {
			continue
		}

		val children = current.listFiles() ?: emptyArray()
		if (children.isEmpty()) {
			continue
		}

		for (child in children) {
			val normalizedChild = child.absolutePath.replace("\\", "/")
			for (variant in variants) {
				// Suffix match is case-insensitive, so "A.PNG" matches "a.png"; matching the bare
				// leaf name means the first same-named file found wins.
				if (normalizedChild.endsWith(variant, ignoreCase = true) || normalizedChild.endsWith("/$variant", ignoreCase = true)) {
					filePathResolveCache[cacheKey] = child.absolutePath
					return child.absolutePath
				}
			}

			if (depth < 7 && child.isDirectory) {
				queue.add(child to (depth + 1))
			}
		}
	}

	filePathResolveCache[cacheKey] = null
	return null
}

private fun sanitizeAssetPath(source: String): String {
	return source
		.replace("\\", "/")
		.removePrefix("file:///android_asset/")
		.removePrefix("android_asset/")
		.removePrefix("./")
		.trim()
		.removePrefix("/")
}

/**
 * Example: "img/a.png" gives ["img/a.png", "_www/img/a.png", "www/img/a.png"], plus "a.png" when
 * the leaf name is included; a path containing "/www/" also yields the part after it, with and
 * without "_www/".
 */
private fun buildAssetSourceVariants(source: String, includeLeafName: Boolean): List<String> {
	val normalizedSource = sanitizeAssetPath(source)
	if (normalizedSource.isEmpty()) {
		return emptyList()
	}

	val variants = LinkedHashSet<String>()
	fun push(value: String) {
		val normalizedValue = value.trim().removePrefix("/")
		if (normalizedValue.isNotEmpty()) {
			variants.add(normalizedValue)
		}
	}

	push(normalizedSource)
	if (normalizedSource.startsWith("_www/")) {
		push(normalizedSource.removePrefix("_www/"))
	} else {
		push("_www/$normalizedSource")
	}

	if (normalizedSource.startsWith("www/")) {
		push(normalizedSource.removePrefix("www/"))
	} else {
		push("www/$normalizedSource")
	}

	val wwwSegmentIndex = normalizedSource.indexOf("/www/")
	if (wwwSegmentIndex >= 0) {
		val segment = normalizedSource.substring(wwwSegmentIndex + "/www/".length)
		push(segment)
		push("_www/$segment")
	}

	if (includeLeafName) {
		val leafName = normalizedSource.substringAfterLast("/", "")
		if (leafName.isNotEmpty()) {
			push(leafName)
		}
	}

	return variants.toList()
}

/**
 * Asset paths from the variants, each with www/ or _www/ stripped and re-added as _www/, plus the
 * same under apps/<name>/www for every entry of the apps asset folder; a failure listing that
 * folder leaves only the plain candidates.
 */
private fun resolveAssetCandidates(context: Context, source: String): List<String> {
	val candidates = buildAssetSourceVariants(source, includeLeafName = false)
	if (candidates.isEmpty()) {
		return emptyList()
	}
	val output = LinkedHashSet<String>()
	candidates.forEach { path ->
		val normalizedPath = path.trim().removePrefix("/")
		if (normalizedPath.isEmpty()) {
			return@forEach
		}

		output.add(normalizedPath)
		val strippedPrefix = normalizedPath
			.removePrefix("_www/")
			.removePrefix("www/")
		if (strippedPrefix.isNotEmpty()) {
			output.add(strippedPrefix)
			if (!strippedPrefix.startsWith("_www/")) {
				output.add("_www/$strippedPrefix")
			}
		}
	}

	runCatching {
		val apps = context.assets.list("apps") ?: emptyArray()
		apps.forEach { rawAppName ->
			val appName = rawAppName.trim()
			if (appName.isEmpty()) {
				return@forEach
			}

			candidates.forEach { path ->
				val normalizedPath = path.trim().removePrefix("/")
				if (normalizedPath.isEmpty()) {
					return@forEach
				}

				val appRelativePath = if (normalizedPath.startsWith("apps/$appName/www/")) {
					normalizedPath.removePrefix("apps/$appName/www/")
				} else {
					normalizedPath
				}

				if (appRelativePath.isEmpty()) {
					return@forEach
				}

				output.add("apps/$appName/www/$appRelativePath")
				val strippedAppPrefix = appRelativePath
					.removePrefix("_www/")
					.removePrefix("www/")
				if (strippedAppPrefix.isNotEmpty()) {
					output.add("apps/$appName/www/$strippedAppPrefix")
					output.add("apps/$appName/www/_www/$strippedAppPrefix")
				}
			}
		}
	}

	return output.toList()
}

private val assetPathResolveCache = mutableMapOf<String, String?>()

/**
 * Breadth-first search of the whole asset tree, from the root, for a path ending in a variant; it
 * descends only into entries that list children and at most 6 levels deep. Results and misses are
 * cached like the file search.
 */
private fun resolveAssetPathBySuffix(context: Context, source: String): String? {
	val candidates = buildAssetSourceVariants(source, includeLeafName = true)
	if (candidates.isEmpty()) {
		return null
	}
	val cacheKey = candidates.joinToString(separator = "|")
	if (assetPathResolveCache.containsKey(cacheKey)) {
		return assetPathResolveCache[cacheKey]
	}

	val queue = ArrayDeque<Pair<String, Int>>()
	val visited = HashSet<String>()
	queue.add("" to 0)
	while (queue.isNotEmpty()) {
		val (currentDir, depth) = queue.removeFirst()
		if (!visited.add(currentDir)) {
			continue
		}

		val children = runCatching { context.assets.list(currentDir) ?: emptyArray() }
			.getOrDefault(emptyArray())
		if (children.isEmpty()) {
			continue
		}

		for (child in children) {
			val nextPath = if (currentDir.isEmpty()) child else "$currentDir/$child"
			val normalizedNextPath = nextPath.replace("\\", "/")
			for (candidate in candidates) {
				if (normalizedNextPath.endsWith(candidate, ignoreCase = true) || normalizedNextPath.endsWith("/$candidate", ignoreCase = true)) {
					assetPathResolveCache[cacheKey] = normalizedNextPath
					return normalizedNextPath
				}
			}

			if (depth < 6) {
				val nestedChildren = runCatching { context.assets.list(normalizedNextPath) ?: emptyArray() }
					.getOrDefault(emptyArray())
				if (nestedChildren.isNotEmpty()) {
					queue.add(normalizedNextPath to (depth + 1))
				}
			}
		}
	}

	assetPathResolveCache[cacheKey] = null
	return null
}

/**
 * Any failure opening or decoding the asset gives null, so the caller moves on to the next
 * candidate.
 */
private fun decodeAssetBitmap(context: Context, assetPath: String): Bitmap? {
	if (assetPath.isBlank()) {
		return null
	}

	return runCatching {
		context.assets.open(assetPath).use { input ->
			BitmapFactory.decodeStream(input)
		}
	}.getOrNull()
}

/**
 * Only base64 data URIs are decoded; the text after "base64," is the payload, and a URI without
 * that marker gives null.
 */
private fun decodeDataUriBitmap(source: String): Bitmap? {
	val base64Marker = "base64,"
	val markerIndex = source.indexOf(base64Marker, ignoreCase = true)
	if (markerIndex < 0) {
		return null
	}

	return runCatching {
		val payload = source.substring(markerIndex + base64Marker.length)
		val bytes = Base64.decode(payload, Base64.DEFAULT)
		BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
	}.getOrNull()
}

/**
 * Colour strings that Color.parseColor rejects become null instead of throwing.
 */
private fun parseOptionalColor(raw: String?): Int? {
	if (raw.isNullOrBlank()) {
		return null
	}

	return runCatching { Color.parseColor(raw) }.getOrNull()
}

internal fun parseColor(raw: String?, fallback: Int): Int {
	return parseOptionalColor(raw) ?: fallback
}

/**
 * Malformed JSON as a whole gives the default layout; a missing element key gives that element's
 * default.
 */
internal fun parseUiLayoutConfig(layoutConfigJson: String?): UiLayoutConfig {
	if (layoutConfigJson.isNullOrBlank()) {
		return UiLayoutConfig()
	}

	return runCatching {
		val root = JSONObject(layoutConfigJson)
		UiLayoutConfig(
			close = parseUiElementLayout(root.optJSONObject("close")),
			album = parseUiElementLayout(root.optJSONObject("album")),
			continuous = parseUiElementLayout(root.optJSONObject("continuous")),
			torch = parseUiElementLayout(root.optJSONObject("torch")),
			tip = parseUiElementLayout(root.optJSONObject("tip"))
		)
	}.getOrElse {
		UiLayoutConfig()
	}
}

private fun parseUiElementLayout(source: JSONObject?): UiElementLayout {
	if (source == null) {
		return UiElementLayout()
	}

	return UiElementLayout(
		containerOffset = parseUiOffset(source.optJSONObject("containerOffset")),
		iconOffset = parseUiOffset(source.optJSONObject("iconOffset")),
		textOffset = parseUiOffset(source.optJSONObject("textOffset"))
	)
}

private fun parseUiOffset(source: JSONObject?): UiOffset {
	if (source == null) {
		return UiOffset()
	}

	return UiOffset(
		x = parseOffsetNumber(source.opt("x")),
		y = parseOffsetNumber(source.opt("y"))
	)
}

/**
 * Numbers and numeric strings are used as floats: "12.5" gives 12.5, while true or "abc" gives 0.
 */
private fun parseOffsetNumber(raw: Any?): Float {
	return when (raw) {
		null -> 0f
		is Number -> raw.toFloat()
		is String -> raw.trim().toFloatOrNull() ?: 0f
		else -> 0f
	}
}

/**
 * Ratios fall back to their defaults when missing and are clamped when present: widthRatio 1.2
 * gives 0.9 and "0.5" gives 0.5. Colours not understood by Color.parseColor become null, and
 * invalid JSON gives the default style.
 */
internal fun parseScanFrameStyle(styleJson: String?): ScanFrameStyle {
	if (styleJson.isNullOrBlank()) {
		return ScanFrameStyle()
	}

	return runCatching {
		val root = JSONObject(styleJson)
		ScanFrameStyle(
			widthRatio = clampRatio(root.opt("widthRatio"), 0.68f, 0.3f, 0.9f),
			heightRatio = clampRatio(root.opt("heightRatio"), 0.44f, 0.25f, 0.85f),
			topRatio = clampRatio(root.opt("topRatio"), 0.24f, 0.05f, 0.7f),
				cornerRadiusDp = clampNonNegative(root.opt("cornerRadius"), 14f),
				showCorners = parseOptionalBoolean(root.opt("showCorners"), true),
				borderColor = parseOptionalColor(parseOptionalJsonString(root, "borderColor")),
				cornerColor = parseOptionalColor(parseOptionalJsonString(root, "cornerColor"))
		)
	}.getOrElse {
		ScanFrameStyle()
	}
}

/** 中文注释：解析扫码页显隐配置，缺项和非法类型均回退为显示，存在非法字段时记录警告。 */
internal fun parseScanUiVisibilityConfig(
	configJson: String?
): ScanUiVisibilityConfigResolved {
	if (configJson.isNullOrBlank()) {
		return ScanUiVisibilityConfigResolved()
	}
	return runCatching {
		val source = JSONObject(configJson)
		var hasInvalidField = false

		// Missing or null keys mean show; only real JSON booleans are taken, so the string "false"
		// also means show but is flagged as invalid.
		fun parseLocal(rawKey: String): Boolean {
			if (!source.has(rawKey) || source.isNull(rawKey)) {
				return true
			}
			val rawValue = source.opt(rawKey)
			return (rawValue as? Boolean) ?: run {
				hasInvalidField = true
				true
			}
		}

		ScanUiVisibilityConfigResolved(
			showCloseButton = parseLocal("showCloseButton"),
			showAlbumButton = parseLocal("showAlbumButton"),
			showTorchButton = parseLocal("showTorchButton"),
			showContinuousButton = parseLocal("showContinuousButton"),
			showTip = parseLocal("showTip"),
			showFocusIndicator = parseLocal("showFocusIndicator"),
			showMaskOverlay = parseLocal("showMaskOverlay"),
			showScanFrameBorder = parseLocal("showScanFrameBorder"),
			showScanFrameCorners = parseLocal("showScanFrameCorners"),
			showScanLine = parseLocal("showScanLine")
		).also {
			if (hasInvalidField) {
				Log.w("ScanCaptureNative", "扫码页显隐配置存在无效字段，已使用默认值")
			}
		}
	}.getOrElse {
		Log.w("ScanCaptureNative", "扫码页显隐配置无效，已使用默认值")
		ScanUiVisibilityConfigResolved()
	}
}

/** 中文注释：解析多码标记样式，尺寸限制在 44 到 72 之间，非法字段回退默认值并记录警告。 */
internal fun parseScanMultiCodeMarkerStyle(configJson: String?): ScanMultiCodeMarkerStyleResolved {
	if (configJson.isNullOrBlank()) {
		return ScanMultiCodeMarkerStyleResolved()
	}
	return runCatching {
		val source = JSONObject(configJson)
		var hasInvalidField = false
		// A size of 30 becomes 44 and one of 100 becomes 72, both flagged; a non-number or
		// non-finite size gives 44.
		val rawSize = if (source.has("size") && !source.isNull("size")) source.opt("size") else null
		val resolvedSize = when {
			rawSize == null -> 44f
			rawSize !is Number || !(kotlin.math.abs(rawSize.toFloat()) <= Float.MAX_VALUE) -> 44f.also { hasInvalidField = true }
			else -> rawSize.toFloat().coerceIn(44f, 72f).also { if (it != rawSize.toFloat()) hasInvalidField = true }
		}
		val rawRadius = if (source.has("cornerRadius") && !source.isNull("cornerRadius")) source.opt("cornerRadius") else null
		val resolvedRadius = when {
			// The radius defaults to half the size, giving a circle, and is clamped to 0 through
			// half the size: 40 with size 44 becomes 22.
			rawRadius == null -> resolvedSize / 2f
			rawRadius !is Number || !(kotlin.math.abs(rawRadius.toFloat()) <= Float.MAX_VALUE) -> (resolvedSize / 2f).also { hasInvalidField = true }
			else -> rawRadius.toFloat().coerceIn(0f, resolvedSize / 2f).also { if (it != rawRadius.toFloat()) hasInvalidField = true }
		}

		// Local colour parser that, unlike the file-level one, accepts only the strict hex pattern
		// and records any other value as invalid.
		fun parseColor(key: String, fallback: String): Int {
			if (!source.has(key) || source.isNull(key)) return Color.parseColor(fallback)
			val raw = source.opt(key) as? String
			if (raw == null || !STRICT_UI_COLOR_PATTERN.matches(raw)) {
				hasInvalidField = true
				return Color.parseColor(fallback)
			}
			return Color.parseColor(raw)
		}

		ScanMultiCodeMarkerStyleResolved(
			backgroundColor = parseColor("backgroundColor", DEFAULT_MULTI_CODE_MARKER_BACKGROUND_COLOR),
			foregroundColor = parseColor("foregroundColor", DEFAULT_MULTI_CODE_MARKER_FOREGROUND_COLOR),
			borderColor = parseColor("borderColor", DEFAULT_MULTI_CODE_MARKER_BORDER_COLOR),
			sizeDp = resolvedSize,
			cornerRadiusDp = resolvedRadius
		).also { if (hasInvalidField) Log.w("ScanCaptureNative", "多码标记样式存在无效字段，已安全回退") }
	}.getOrElse {
		Log.w("ScanCaptureNative", "多码标记样式无效，已使用默认值")
		ScanMultiCodeMarkerStyleResolved()
	}
}

/**
 * Only JSON strings are returned; a number or object under the key gives null.
 */
private fun parseOptionalJsonString(source: JSONObject, key: String): String? {
	return source.opt(key) as? String
}

/**
 * Example: "Yes" gives true, 2 gives true, 0 gives false and "maybe" gives fallback.
 */
private fun parseOptionalBoolean(raw: Any?, fallback: Boolean): Boolean {
	return when (raw) {
		null -> fallback
		is Boolean -> raw
		is String -> when (raw.trim().lowercase()) {
			"true", "1", "yes", "on" -> true
			"false", "0", "no", "off" -> false
			else -> fallback
		}
		is Number -> raw.toInt() != 0
		else -> fallback
	}
}

/**
 * Missing, unparsable or non-finite values give fallback; others are clamped into min through max.
 */
private fun clampRatio(raw: Any?, fallback: Float, min: Float, max: Float): Float {
	val parsed = parseOptionalFloat(raw) ?: return fallback
	if (!(kotlin.math.abs(parsed) <= Float.MAX_VALUE)) {
		return fallback
	}
	return parsed.coerceIn(min, max)
}

/**
 * Like clampRatio with no upper bound: -3 gives 0.
 */
private fun clampNonNegative(raw: Any?, fallback: Float): Float {
	val parsed = parseOptionalFloat(raw) ?: return fallback
	if (!(kotlin.math.abs(parsed) <= Float.MAX_VALUE)) {
		return fallback
	}
	return parsed.coerceAtLeast(0f)
}

/**
 * Accepts numbers and numeric strings; "abc" and other types give null.
 */
private fun parseOptionalFloat(raw: Any?): Float? {
	return when (raw) {
		null -> null
		is Number -> raw.toFloat()
		is String -> raw.trim().toFloatOrNull()
		else -> null
	}
}

/**
 * 中文注释：一次扫码会话。全屏模式在宿主 Activity 上盖一层预览、扫码框与操作按钮，嵌入模式把预览放进组件
 * 容器；相机绑定在会话自己的生命周期上，分析帧交给 ML Kit，结果经过格式、长度过滤与排序后交付。
 */
internal class ScanCaptureSession(
	val activity: Activity,
	val scannerId: String,
	formatsCsv: String,
	@Volatile private var continuous: Boolean,
	private val continuousIntervalMs: Long,
	private val minBarcodeLength: Int,
	private val showContinuousToggle: Boolean,
	private val beepOnScan: Boolean,
	private val vibrateOnScan: Boolean,
	private var torchEnabled: Boolean,
	@Volatile @set:JvmName("updateZoomRatio") var zoomRatio: Float,
	private val scanLineColor: String?,
	private val tipText: String?,
	private val tipIcon: String?,
	private val tipTextOverride: String?,
	private val closeIcon: String?,
	private val closeText: String?,
	private val albumIcon: String?,
	private val albumText: String?,
	private val torchIcon: String?,
	private val torchOnText: String?,
	private val torchOffText: String?,
	private val torchUnsupportedText: String?,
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
	private val showActionCapsuleBackground: Boolean,
	private val enableAlbum: Boolean,
	private val showScanFrame: Boolean,
	private val showMaskOverlay: Boolean,
	scanFrameStyleJson: String?,
	uiVisibilityConfigJson: String?,
	multiCodeMarkerStyleJson: String?,
	private val multiCodeSelectionRenderMode: String,
	multiCodeDetectionWaitMs: Number,
	private val nearFocusLock: Boolean,
	private val returnAllResults: Boolean,
	private val enableMultiCodeSelection: Boolean,
	private val captureOnSuccess: Boolean,
	private val onCapturedResult: (String, String, String, String, String, Number, Number) -> Unit,
	private val onResult: (String, String, String, String) -> Unit,
	private val onError: (String) -> Unit,
	private val onEvent: (String, String?) -> Unit,
	private val onPickAlbumRequested: () -> Unit,
	private val embeddedHost: FrameLayout? = null,
	fullScreenMultiCodeDetectionWaitMs: Number? = null,
	private val enableDiagnostics: Boolean = false,
	private val onSessionDismissed: (ScanCaptureSession) -> Unit
) : LifecycleOwner {
	// Posts work from the analysis thread, such as delivery, auto zoom and stills, onto the UI
	// thread.
	private val mainHandler = Handler(Looper.getMainLooper())
	private val density = activity.resources.displayMetrics.density
	// The session is its own LifecycleOwner, so the camera binding lives exactly from startCamera
	// to dismissSilently, independent of the Activity's lifecycle.
	private val lifecycleRegistry = LifecycleRegistry(this)
	// Frames and still-capture callbacks both run here, one at a time, so the analysis-side
	// counters and history are used from a single thread.
	private val analysisExecutor = Executors.newSingleThreadExecutor()
	// Volatile because setFormats replaces these on the main thread while frames read them on the
	// analysis thread.
	@Volatile private var requestedFormats = parseRequestedFormats(formatsCsv)
	@Volatile private var barcodeScanner: BarcodeScanner = buildBarcodeScannerForFormats(requestedFormats)
	private val uiLayout = parseUiLayoutConfig(layoutConfigJson)
	private val frameStyle = parseScanFrameStyle(scanFrameStyleJson)
	private val visibility = parseScanUiVisibilityConfig(uiVisibilityConfigJson)
	private val markerStyle = parseScanMultiCodeMarkerStyle(multiCodeMarkerStyleJson)
	private val tipImage = buildUiImageSpec(tipImageSrc, tipImageWidth, tipImageHeight, tipImageTintColor)
	private val closeImage = buildUiImageSpec(closeImageSrc, closeImageWidth, closeImageHeight, closeImageTintColor)
	private val albumImage = buildUiImageSpec(albumImageSrc, albumImageWidth, albumImageHeight, albumImageTintColor)
	private val torchOnImage = buildUiImageSpec(torchOnImageSrc, torchOnImageWidth, torchOnImageHeight, torchOnImageTintColor)
	private val torchOffImage = buildUiImageSpec(torchOffImageSrc, torchOffImageWidth, torchOffImageHeight, torchOffImageTintColor)
	private val torchUnsupportedImage = buildUiImageSpec(torchUnsupportedImageSrc, torchUnsupportedImageWidth, torchUnsupportedImageHeight, torchUnsupportedImageTintColor)
	// Embedded sessions use the caller's wait; the full-screen one uses its own setting when given.
	private val multiCodeWaitMs = if (embeddedHost != null) normalizeMultiCodeDetectionWaitMs(multiCodeDetectionWaitMs)
		else normalizeFullScreenMultiCodeDetectionWaitMs(fullScreenMultiCodeDetectionWaitMs) ?: normalizeMultiCodeDetectionWaitMs(multiCodeDetectionWaitMs)
	// Feeds the per-route decode lines and the final summary that dismissSilently writes.
	private val diagnosticCounters = ScanDiagnosticCounters()
	private val highResolutionPolicy = ScanHighResolutionPolicy()
	private var imageCapture: ImageCapture? = null
	// Incremented on each successful camera bind; stills and multi-code observations taken under
	// another binding are discarded.
	@Volatile private var bindingGeneration = 0
	// Null when diagnostics are off, which makes every diagnostic call a no-op.
	private val diagnosticSession = if (enableDiagnostics) ScanCaptureNative.diagnosticBuffer.begin(SystemClock.elapsedRealtime()) else null

	val startedAt = SystemClock.elapsedRealtime()
	val previewView = PreviewView(activity)
	private var root: FrameLayout? = null
	// Holds multi-code markers and the focus ring above the preview in both display modes.
	private val markerLayer = FrameLayout(activity)
	private var torchButton: ActionButtonView? = null
	private var continuousButton: ActionButtonView? = null
	private var cameraProvider: ProcessCameraProvider? = null
	private var imageAnalysis: ImageAnalysis? = null
	@Volatile var camera: Camera? = null

	@Volatile var dismissed = false
	@Volatile var paused = false
	@Volatile var multiCodeSelectionFrozen = false
	@Volatile var autoZoomForeground = true
	@Volatile var autoZoomAlbumSuspended = false
	// Set once a single-shot result is taken or the session ends; frames and stills stop being
	// read from then on.
	val terminal = AtomicBoolean(false)
	// True while a success frame is being saved; frames are skipped so no second result races the
	// save.
	val captureSaveInFlight = AtomicBoolean(false)
	@Volatile private var autoZoomEnabled = false
	// Bumped by every auto zoom start and cancel, so stills and regions tied to an older request
	// are ignored.
	var autoZoomRequestSequence = 0
	// Bumped by manual zoom and auto zoom toggling; observations and stills from an earlier
	// generation do not count.
	val autoZoomGeneration = AtomicInteger(0)
	var autoZoomFrameSequence = 0
	var autoZoomAnimationFuture: ListenableFuture<Void?>? = null
	var autoZoomAnimationRunnable: Runnable? = null
	// Set on the analysis thread when a zoom target is chosen, so later frames do not request
	// another before the main thread acts on it.
	@Volatile var autoZoomRequestInFlight = false
	val autoZoomPolicy = ScanAutoZoomPolicy()

	@Volatile private var linearScanner: BarcodeScanner? = null
	// Starts one interval in the past so the very first frame may try the fallback.
	private var lastLinearFallbackAt = -LINEAR_BARCODE_FALLBACK_MIN_INTERVAL_MS
	private var linearFastRetryUntil = -1L
	private var linearFastRetriesLeft = 0
	// Recent fallback reads with their times, used to count confirmations of a value.
	private val linearHistory = ArrayDeque<WarmupLinearFrame>()
	// Time and key of the last delivery, plus when that key was last seen, drive the continuous
	// throttle and duplicate suppression.
	private var lastDeliveredAt = 0L
	private var lastDeliveredKey = ""
	private var lastSeenKeyAt = 0L
	// -1 means no multi-code wait is running; otherwise it holds when the current wait began.
	private var multiCodePendingSince = -1L
	// Latest result per format-and-value key, in first-seen order, with the number of frames each
	// key was seen in.
	private val multiCodePending = LinkedHashMap<String, NativeScanResult>()
	private val multiCodeHits = HashMap<String, Int>()
	@Volatile private var dataMatrixScanner: BarcodeScanner? = null
	private var lastDataMatrixFallbackAt = -DATA_MATRIX_FALLBACK_MIN_INTERVAL_MS
	@Volatile private var multiCodeCandidates: List<Pair<String, NativeScanResult>> = emptyList()
	// Makes candidate and selection ids unique per selection round.
	private var selectionSequence = 0
	private val multiCodePendingPolicy = ScanMultiCodePendingPolicy()
	@Volatile private var qrScanner: BarcodeScanner? = null
	@Volatile private var multiCodeDetectionGeneration = 0
	// Counts local QR stills; it is part of the still generation, so each new local request
	// expires older stills.
	@Volatile private var localQrFallback = 0
	private var localQrAttempts = 0
	private var lastLocalQrStillAt = -MULTI_CODE_HIGH_RESOLUTION_RETRY_GRACE_MS

	override fun getLifecycle(): Lifecycle = lifecycleRegistry

	fun hasDiagnostics(): Boolean = diagnosticSession != null

	// retain marks lines the buffer should keep, such as session start, open failure and the
	// summary.
	private fun diagnostic(event: String, detail: String = "", retain: Boolean = false) {
		val session = diagnosticSession ?: return
		ScanCaptureNative.diagnosticBuffer.append(session, SystemClock.elapsedRealtime(), event, detail, retain)
	}

	// Builds the full-screen layers bottom to top: black container, preview, overlay, marker
	// layer, then buttons. It attaches them to the Activity content and starts the camera.
	fun show() {
		val container = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
		container.addView(previewView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		// tipTextOverride, when set, replaces tipText.
		val label = composeUiLabel(tipIcon, tipTextOverride ?: tipText, "将二维码/条码放入框内即可自动扫描", tipImage != null)
		val overlay = ScanOverlayView(
			activity,
			parseColor(scanLineColor, Color.parseColor("#4CD964")),
			label,
			buildUiBitmap(activity, tipImage, density, 20),
			uiLayout.tip,
			visibility.showTip,
			showMaskOverlay && visibility.showMaskOverlay,
			showScanFrame && visibility.showScanFrameBorder,
			showScanFrame && visibility.showScanFrameCorners,
			showScanFrame && visibility.showScanLine,
			frameStyle
		)
		container.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		container.addView(markerLayer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		// The close event is emitted before dismissal so it goes out while the callbacks are still
		// live; "closed" is also allowed through after dismissal.
		if (visibility.showCloseButton) {
			addButton(container, composeUiLabel(closeIcon, closeText, "关闭", closeImage != null), closeImage, uiLayout.close, true, Gravity.TOP or Gravity.START) {
				emitOverlayEvent("closed", null)
				dismissSilently()
			}
		}
		if (enableAlbum && visibility.showAlbumButton) {
			addButton(container, composeUiLabel(albumIcon, albumText, "相册", albumImage != null), albumImage, uiLayout.album, true, Gravity.TOP or Gravity.END) {
				// Analysis and auto zoom wait until the album pick has finished.
				autoZoomAlbumSuspended = true
				cancelAutoZoomAnimation()
				diagnostic("相册", "打开选择器")
				onPickAlbumRequested()
			}
		}
		// The label is empty at first; refreshTorchButton fills it from the torch state and flash
		// support.
		if (visibility.showTorchButton) {
			torchButton = addButton(container, "", null, uiLayout.torch, false, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL) {
				setTorchEnabled(!torchEnabled)
			}
			refreshTorchButton()
		}
		if (showContinuousToggle && visibility.showContinuousButton) {
			// Raised 64 dp so it sits above the torch button, which shares the bottom-centre
			// gravity.
			continuousButton = addButton(container, continuousLabel(), null, uiLayout.continuous, false, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 64) {
				continuous = !continuous
				continuousButton?.bindContent(continuousLabel(), null, 24, uiLayout.continuous, density) { spec, size -> buildUiBitmap(activity, spec, density, size) }
				emitOverlayEvent("continuousChanged", if (continuous) "true" else "false")
			}
		}
		// Returning true consumes every touch on the preview; only a finger lift triggers focus.
		previewView.setOnTouchListener { _, event ->
			if (event.action == MotionEvent.ACTION_UP) focusAt(event.x, event.y)
			true
		}
		// Falls back to the decor view if the content view is missing, so the overlay can still
		// cover the screen.
		val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: activity.window.decorView as ViewGroup
		content.addView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
		root = container
		diagnostic("会话开始", "revision=$ANDROID_DIAGNOSTIC_REVISION build=$ANDROID_BUILD_TAG scannerId=$scannerId formats=$requestedFormats", retain = true)
		startCamera()
	}

	// Embedded mode adds only the preview and marker layer to the caller's host, with no overlay,
	// buttons or focus listener, and then starts the camera.
	fun showEmbedded() {
		val host = embeddedHost ?: throw IllegalStateException("嵌入式扫码缺少容器")
		val container = FrameLayout(activity)
		container.addView(previewView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		container.addView(markerLayer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		host.addView(container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		root = container
		startCamera()
	}

	// Creates a chrome button, binds its label or image and offsets it by the layout's dp offset.
	// Margins are 20 dp with 40 dp on the outer edge, plus raiseDp at the bottom: at density 3 a
	// raised bottom margin is 120 + 192 = 312 px.
	private fun addButton(container: FrameLayout, label: String, image: UiImageSpec?, layout: UiElementLayout, top: Boolean, gravity: Int, raiseDp: Int = 0, onClick: () -> Unit): ActionButtonView {
		val button = ActionButtonView(activity)
		button.applyChrome(top, showActionCapsuleBackground, density)
		button.bindContent(label, image, 24, layout, density) { spec, size -> buildUiBitmap(activity, spec, density, size) }
		button.translationX = layout.containerOffset.x * density
		button.translationY = layout.containerOffset.y * density
		button.setOnClickListener { onClick() }
		val margin = (20 * density).toInt()
		container.addView(button, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity).apply {
			setMargins(margin, if (top) margin * 2 else margin, margin, if (top) margin else margin * 2 + (raiseDp * density).toInt())
		})
		return button
	}

	private fun continuousLabel() = if (continuous) "连续扫码：开" else "连续扫码：关"

	// Before the camera is bound camera is null, and null != false counts as supported, so the
	// button never starts as unsupported.
	private fun refreshTorchButton() {
		val button = torchButton ?: return
		val supported = camera?.cameraInfo?.hasFlashUnit() != false
		val (text, image) = when {
			!supported -> Pair(torchUnsupportedText ?: "不支持手电筒", torchUnsupportedImage)
			torchEnabled -> Pair(torchOnText ?: "关闭手电筒", torchOnImage)
			else -> Pair(torchOffText ?: "打开手电筒", torchOffImage)
		}
		button.bindContent(composeUiLabel(torchIcon, text, "手电筒", image != null), image, 24, uiLayout.torch, density) { spec, size -> buildUiBitmap(activity, spec, density, size) }
	}

	// The registry is set to RESUMED first, so bindToLifecycle opens the camera right away. The
	// provider future completes on the main executor, where binding happens.
	private fun startCamera() {
		lifecycleRegistry.currentState = Lifecycle.State.RESUMED
		val future = ProcessCameraProvider.getInstance(activity)
		future.addListener({
			// The session may have been dismissed while the provider was loading; binding then
			// would reopen the camera with nothing to close it.
			if (dismissed) return@addListener
			try {
				val provider = future.get()
				val preview = Preview.Builder().build()
				preview.setSurfaceProvider(previewView.getSurfaceProvider())
				val requestedSize = Size(1280, 720)
				val analysis = ImageAnalysis.Builder()
					.setTargetResolution(requestedSize)
					.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
					.build()
				// Frames up to 1280x720 go to FrameAnalyzer on the analysis executor, and only the
				// newest frame is kept while one is being read.
				analysis.setAnalyzer(analysisExecutor, FrameAnalyzer(this, AtomicBoolean(false), requestedSize, previewView.display?.rotation ?: 0))
				// Only the full-screen scanner takes full-resolution stills.
				val capture = if (embeddedHost == null) ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build() else null
				// bindToLifecycle takes use cases as varargs; listOfNotNull drops the capture use
				// case in embedded mode.
				val bound = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, *listOfNotNull(preview, analysis, capture).toTypedArray())
				imageCapture = capture
				// Incremented only after a successful bind, so old stills and observations can no
				// longer count.
				bindingGeneration += 1
				cameraProvider = provider
				imageAnalysis = analysis
				camera = bound
				if (torchEnabled) bound.cameraControl.enableTorch(true)
				// Reapplies the requested zoom through setZoomRatio, which clamps it to the
				// camera's range and bumps the auto zoom generation.
				if (zoomRatio > 1f) setZoomRatio(zoomRatio)
				// Near-focus lock asks the lens to focus on the middle of the view once bound.
				if (nearFocusLock) previewView.post { focusAt(previewView.width / 2f, previewView.height / 2f, false) }
				refreshTorchButton()
				diagnostic("相机就绪", "zoom=$zoomRatio torch=$torchEnabled")
				emitOverlayEvent("cameraReady", null)
			} catch (error: Throwable) {
				Log.e("ScanCaptureNative", "bind camera failed", error)
				diagnosticOpenFailed(error)
				onError("camera init failed: ${error.message ?: "unknown"}")
				dismissSilently()
			}
		}, ContextCompat.getMainExecutor(activity))
	}

	// Delivered on the main thread; after dismissal only "closed" and "stopped" still go out, so
	// callers get a final event but nothing after it.
	fun emitOverlayEvent(type: String, payload: String?) {
		val deliver = Runnable { if (!dismissed || type == "closed" || type == "stopped") onEvent(type, payload) }
		if (Looper.myLooper() == Looper.getMainLooper()) deliver.run() else mainHandler.post(deliver)
	}

	fun isCandidateZoomConfigured(): Boolean = autoZoomEnabled

	// Key used for de-duplication and selection; the NUL character keeps format and value from
	// running together.
	fun multiCodeCandidateKey(result: NativeScanResult): String = result.formatName + "\u0000" + result.value

	/** Runs on the analysis thread for each camera frame. */
	fun analyzeFrame(image: ImageProxy) {
		// Every skip path closes the frame, since CameraX sends no new frame until the current
		// ImageProxy is closed.
		if (dismissed || paused || terminal.get() || multiCodeSelectionFrozen || autoZoomAlbumSuspended || captureSaveInFlight.get()) {
			image.close()
			return
		}
		val now = SystemClock.elapsedRealtime()
		// In continuous mode frames are dropped within the interval after a delivery: with 1000
		// ms, a delivery at 5000 and a frame at 5600 means the frame is closed unread.
		if (continuous && lastDeliveredAt > 0 && now - lastDeliveredAt < continuousIntervalMs) {
			image.close()
			return
		}
		val mediaImage = image.image
		if (mediaImage == null) {
			image.close()
			return
		}
		val rotation = image.imageInfo.rotationDegrees
		// Upright size, which swaps width and height for 90 and 270; every later mapping to the
		// view uses it.
		val uprightWidth = if (rotation % 180 == 0) image.width else image.height
		val uprightHeight = if (rotation % 180 == 0) image.height else image.width
		val barcodes = try {
			// Blocks this analysis thread for up to 5 seconds; a timeout or ML Kit failure closes
			// the frame and counts as a failed decode.
			Tasks.await(barcodeScanner.process(InputImage.fromMediaImage(mediaImage, rotation)), 5, TimeUnit.SECONDS)
		} catch (error: Throwable) {
			diagnosticCounters.decode("实时", now, SystemClock.elapsedRealtime() - now, "失败", 0)?.let { diagnostic("识别", "$it 错误=$error") }
			image.close()
			return
		}
		var results = selectFrameResults(barcodes, uprightWidth, uprightHeight)
		diagnosticCounters.decode("实时", now, SystemClock.elapsedRealtime() - now, "成功", results.size)?.let { diagnostic("识别", it) }
		// Only single-shot multi-code sessions try to read unread QR codes.
		if (enableMultiCodeSelection && !continuous) results = readLocalQrCodes(image, barcodes, results, now, uprightWidth, uprightHeight)
		// Auto zoom looks at every detected box, read or not, before the fallbacks run.
		observeAutoZoom(barcodes, results.isNotEmpty(), now, uprightWidth, uprightHeight)
		if (results.isEmpty()) {
			// Fallbacks run only when nothing was read, in order linear then Data Matrix, and an
			// exception in either is logged and counts as no result.
			results = try {
				linearFallback(image, now, uprightWidth, uprightHeight)
			} catch (error: Throwable) {
				diagnostic("线性回退", "错误=$error")
				mutableListOf()
			}
		}
		if (results.isEmpty()) {
			results = try {
				dataMatrixFallback(image, now, uprightWidth, uprightHeight)
			} catch (error: Throwable) {
				diagnostic("数据矩阵回退", "错误=$error")
				mutableListOf()
			}
		}
		// The frame is closed before a still is requested, so the camera can keep streaming while
		// the still is taken.
		if (results.isEmpty()) {
			image.close()
			attemptHighResolution(now)
			return
		}
		// Any read clears the empty streak that drives the full-resolution stills.
		highResolutionPolicy.resetEmpty()
		handleResults(image, results, now, "实时")
	}

	/** What a frame (or a still) with results leads to; the image is closed or handed on. */
	private fun handleResults(image: ImageProxy, results: List<NativeScanResult>, now: Long, route: String) {
		// Multi-code frames are only gathered here; the choice happens after the wait in
		// collectMultiCodeCandidates.
		if (enableMultiCodeSelection && !continuous) {
			image.close()
			collectMultiCodeCandidates(results, now, image.width, image.height)
			return
		}
		val key = buildResultDedupeKey(results, returnAllResults)
		// Continuous scanning reports a code once while it stays in view.
		if (continuous && key == lastDeliveredKey && now - lastSeenKeyAt < 1_000L) {
			// lastSeenKeyAt moves on with every sighting, so a code kept in view with frames 100
			// ms apart stays suppressed until it has been gone for a full second.
			lastSeenKeyAt = now
			image.close()
			return
		}
		lastDeliveredKey = key
		lastSeenKeyAt = now
		lastDeliveredAt = now
		// Set before the asynchronous delivery so no further frame or still can produce a second
		// single-shot result.
		if (!continuous) terminal.set(true)
		if (captureOnSuccess) {
			// Ownership of the image passes to ScanSuccessFrame, which releases it after saving.
			captureAndDeliver(ScanSuccessFrame(image), results)
			return
		}
		image.close()
		deliver(results, route)
	}

	// Policy inputs: the requested formats, or "all" when none; full-screen mode; multi-code
	// selection; a pending zoom request; and near-focus lock.
	private fun stillsEligible() = highResolutionPolicy.isModeEligible(
		if (requestedFormats.isEmpty()) listOf("all") else requestedFormats.toList(), embeddedHost == null, enableMultiCodeSelection, autoZoomRequestInFlight, nearFocusLock)

	// Snapshot of everything that makes a still's coordinates match the view: local-QR count, zoom
	// generation, binding, view size and display rotation.
	private fun highResolutionGeneration() =
		HighResolutionGeneration(localQrFallback, autoZoomGeneration.get(), bindingGeneration, previewView.width, previewView.height, previewView.display?.rotation ?: 0)

	/**
	 * After ScanHighResolutionPolicy.EMPTY_WAIT_MS without a code in full-screen QR modes, one
	 * still at the sensor's full resolution is read (at most every RETRY_INTERVAL_MS).
	 */
	private fun attemptHighResolution(now: Long) {
		// Embedded sessions have no capture use case, so they never take stills.
		val capture = imageCapture ?: return
		if (!stillsEligible()) return
		highResolutionPolicy.observeEmpty(now)
		if (!highResolutionPolicy.tryStart(now)) return
		val attempt = HighResolutionAttempt(highResolutionGeneration(), autoZoomRequestSequence, zoomRatio, bindingGeneration)
		diagnostic("高分辨率", "拍摄 zoom=$zoomRatio")
		// takePicture is started from the main thread; its callbacks come back on the analysis
		// executor.
		mainHandler.post { takeStill(capture, attempt) }
	}

	private fun takeStill(capture: ImageCapture, attempt: HighResolutionAttempt) {
		// A still queued before dismissal releases its policy slot without taking a picture.
		if (dismissed) {
			highResolutionPolicy.finish(SystemClock.elapsedRealtime())
			return
		}
		capture.takePicture(analysisExecutor, object : ImageCapture.OnImageCapturedCallback() {
			override fun onCaptureSuccess(image: ImageProxy) {
				readHighResolution(attempt, image)
			}

			override fun onError(exception: ImageCaptureException) {
				// completed is set and the policy slot freed on failure too, so a failed capture
				// does not block later attempts.
				attempt.completed.set(true)
				highResolutionPolicy.finish(SystemClock.elapsedRealtime())
				diagnostic("高分辨率", "拍摄失败=${exception.message}")
			}
		})
	}

	// Reads a captured still on the analysis thread. Stills from an older layout, zoom or binding,
	// or from a session that has stopped, are dropped, and the image is closed unless
	// handleResults takes it over.
	private fun readHighResolution(attempt: HighResolutionAttempt, image: ImageProxy) {
		val now = SystemClock.elapsedRealtime()
		var handedOn = false
		try {
			// A still from before a zoom, rebinding or layout change no longer matches the view.
			attempt.expired = !highResolutionPolicy.isCurrent(attempt.generation, highResolutionGeneration())
			if (attempt.expired || dismissed || paused || terminal.get() || multiCodeSelectionFrozen || !highResolutionPolicy.acceptsSize(image.width, image.height)) return
			// The still's first plane holds the encoded image; a duplicate is read so the original
			// buffer's position stays untouched for any later save.
			val buffer = image.planes[0].buffer.duplicate()
			val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
			val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
			attempt.decoding = true
			val context = attempt.localQrContext
			val results = try {
				// A still requested for a possible QR code reads only that place; any other still
				// is read whole with the main client.
				if (context != null) readLocalQrRegion(attempt, context, bitmap, image.imageInfo.rotationDegrees, now)
				else selectFrameResults(Tasks.await(barcodeScanner.process(InputImage.fromBitmap(bitmap, image.imageInfo.rotationDegrees)), 5, TimeUnit.SECONDS), image.width, image.height)
			} finally {
				bitmap.recycle()
			}
			diagnosticCounters.decode("高分辨率", now, SystemClock.elapsedRealtime() - now, "成功", results.size)?.let { diagnostic("高分辨率", it) }
			// terminal is checked again because a live frame may have delivered while the still
			// was decoding.
			if (results.isEmpty() || terminal.get()) return
			// From here handleResults owns the image, so finally must not close it.
			handedOn = true
			handleResults(image, results, now, "高分辨率")
		} finally {
			attempt.completed.set(true)
			if (!handedOn) image.close()
			highResolutionPolicy.finish(SystemClock.elapsedRealtime())
		}
	}

	/**
	 * Linear codes too small for the whole frame: the centre of the luma plane is cut out, enlarged
	 * and read with a linear-only client. A code found this way counts once it has been seen
	 * LINEAR_FALLBACK_CONFIRM_HITS times within LINEAR_FALLBACK_CONFIRM_MAX_MS; after a first
	 * sighting the next attempts come at the fast-retry pace.
	 */
	private fun linearFallback(image: ImageProxy, now: Long, width: Int, height: Int): MutableList<NativeScanResult> {
		if (!hasRequestedLinearBarcodeFallback(requestedFormats)) return mutableListOf()
		// Fast retry holds only while retries remain and the window is open; it shortens the
		// spacing to 200 ms.
		val fastRetry = linearFastRetriesLeft > 0 && now < linearFastRetryUntil
		val interval = if (fastRetry) LINEAR_FALLBACK_FAST_RETRY_INTERVAL_MS else LINEAR_BARCODE_FALLBACK_MIN_INTERVAL_MS
		if (now - lastLinearFallbackAt < interval) return mutableListOf()
		lastLinearFallbackAt = now
		if (fastRetry) linearFastRetriesLeft -= 1
		// The linear client is built lazily and kept; setFormats drops it so the next fallback
		// uses the new formats.
		val scanner = linearScanner ?: buildBarcodeScannerForFormats(requestedLinearBarcodeFormats(requestedFormats)).also { linearScanner = it }
		// The crop is the same centred 92 by 72 percent area used for album images, in upright
		// frame coordinates.
		val results = readEnlargedPart(image, albumLinearFallbackCropRect(width, height), scanner, width, height)
		diagnosticCounters.decode("线性回退", now, SystemClock.elapsedRealtime() - now, "成功", results.size)?.let { diagnostic("线性回退", it) }
		// Old history is pruned on every attempt, even one that finds nothing.
		while (linearHistory.isNotEmpty() && now - linearHistory.first().seenAt > LINEAR_FALLBACK_HISTORY_MAX_MS) linearHistory.removeFirst()
		if (results.isEmpty()) return results
		linearHistory.addLast(WarmupLinearFrame(results, now))
		val primary = results.first().value
		// Counts recent fallback frames containing the newest first value: hits at 0 and 650 ms
		// give 2 by 650 ms and confirm; hits at 0 and 1600 ms give 1.
		val hits = linearHistory.count { frame -> now - frame.seenAt <= LINEAR_FALLBACK_CONFIRM_MAX_MS && frame.results.any { it.value == primary } }
		if (hits < LINEAR_FALLBACK_CONFIRM_HITS) {
			linearFastRetryUntil = now + LINEAR_FALLBACK_FAST_RETRY_WINDOW_MS
			linearFastRetriesLeft = LINEAR_FALLBACK_FAST_RETRY_BUDGET
			return mutableListOf()
		}
		// Once confirmed, history and retries are cleared so the next code starts counting from
		// zero.
		linearHistory.clear()
		linearFastRetriesLeft = 0
		return results
	}

	/**
	 * Small Data Matrix codes: the part of the frame under the scan frame, padded by
	 * DATA_MATRIX_CROP_PADDING_RATIO, is enlarged and read with a Data Matrix client, at most every
	 * DATA_MATRIX_FALLBACK_MIN_INTERVAL_MS.
	 */
	private fun dataMatrixFallback(image: ImageProxy, now: Long, width: Int, height: Int): MutableList<NativeScanResult> {
		// Runs only when Data Matrix was requested or nothing was restricted, and at most every
		// 450 ms.
		if (isInvalidRequestedFormats(requestedFormats) || (requestedFormats.isNotEmpty() && "dataMatrix" !in requestedFormats)) return mutableListOf()
		if (now - lastDataMatrixFallbackAt < DATA_MATRIX_FALLBACK_MIN_INTERVAL_MS) return mutableListOf()
		lastDataMatrixFallbackAt = now
		// Example with a 720x1280 frame and default style: the frame is 489.6x563.2 and padding
		// 58.8 by 67.6 gives Rect(56, 239, 663, 937).
		val frameWidth = width * frameStyle.widthRatio
		val frameHeight = height * frameStyle.heightRatio
		val padX = frameWidth * DATA_MATRIX_CROP_PADDING_RATIO
		val padY = frameHeight * DATA_MATRIX_CROP_PADDING_RATIO
		val left = ((width - frameWidth) / 2f - padX).toInt().coerceIn(0, width - 1)
		val top = (height * frameStyle.topRatio - padY).toInt().coerceIn(0, height - 1)
		val crop = Rect(left, top, ((width + frameWidth) / 2f + padX).toInt().coerceIn(left + 1, width),
			(height * frameStyle.topRatio + frameHeight + padY).toInt().coerceIn(top + 1, height))
		val scanner = dataMatrixScanner ?: buildBarcodeScannerForFormats(setOf("dataMatrix")).also { dataMatrixScanner = it }
		val results = readEnlargedPart(image, crop, scanner, width, height)
		diagnosticCounters.decode("数据矩阵回退", now, SystemClock.elapsedRealtime() - now, "成功", results.size)?.let { diagnostic("数据矩阵回退", it) }
		return results
	}

	/** Reads a part of the frame's luma plane, enlarged, with the given client. */
	private fun readEnlargedPart(image: ImageProxy, crop: Rect, scanner: BarcodeScanner, width: Int, height: Int): MutableList<NativeScanResult> {
		// The luma plane is copied through copyLinearLumaRoi into upright grey pixels; a crop or
		// buffer it rejects yields no results.
		val plane = image.planes[0]
		val pixels = copyLinearLumaRoi(plane.buffer, image.width, image.height, plane.rowStride, plane.pixelStride, image.imageInfo.rotationDegrees, crop)
			?: return mutableListOf()
		val source = Bitmap.createBitmap(pixels, crop.width(), crop.height(), Bitmap.Config.ARGB_8888)
		return try {
			readEnlarged(source, Rect(0, 0, crop.width(), crop.height()), crop, scanner, width, height)
		} finally {
			source.recycle()
		}
	}

	/** Reads sourceCrop of the bitmap, enlarged; what it finds is placed back at place in the width x height frame. */
	private fun readEnlarged(source: Bitmap, sourceCrop: Rect, place: Rect, scanner: BarcodeScanner, width: Int, height: Int): MutableList<NativeScanResult> {
		// Enlarges the crop, reads it, and maps each hit back by the enlargement factor and
		// place's top-left: a 2x read at x 200 in a part starting at 56 lands at 56 + 100 = 156.
		val enlarged = buildLinearFallbackBitmap(source, sourceCrop)
		val scale = enlarged.width.toFloat() / sourceCrop.width()
		val barcodes = try {
			Tasks.await(scanner.process(InputImage.fromBitmap(enlarged, 0)), 5, TimeUnit.SECONDS)
		} finally {
			if (enlarged !== source) enlarged.recycle()
		}
		return selectFrameResults(barcodes, width, height, place.left.toFloat(), place.top.toFloat(), scale)
	}

	/**
	 * Multi-code selection: a QR code that is seen but not read, apart from the codes read
	 * (ScanMultiCodeCropPolicy.independent), is read again from its padded crop, enlarged. One that
	 * still can't be read is a potential second code: the full-screen session holds a lone result
	 * for it (ScanMultiCodePendingPolicy) and reads its place from a full-resolution still.
	 */
	private fun readLocalQrCodes(image: ImageProxy, barcodes: List<Barcode>, results: MutableList<NativeScanResult>, now: Long, width: Int, height: Int): MutableList<NativeScanResult> {
		// Corners of the codes already read, in upright frame pixels, against which unread QR
		// detections are judged independent.
		val decodedCorners = barcodes.filter { !it.rawValue.isNullOrBlank() }.mapNotNull { uprightCorners(it) }
		var potential: FloatArray? = null
		for (barcode in barcodes) {
			// Only QR detections ML Kit located but could not read are retried.
			if (!barcode.rawValue.isNullOrBlank() || barcode.format != Barcode.FORMAT_QR_CODE) continue
			val corners = uprightCorners(barcode) ?: continue
			if (!ScanMultiCodeCropPolicy.independent(corners, decodedCorners)) continue
			val found = ScanMultiCodeCropPolicy.paddedCrop(corners, width, height)?.let { readEnlargedPart(image, it, qrClient(), width, height) }.orEmpty()
			diagnostic("局部二维码", "裁剪识别=${found.size}")
			// A detection that still cannot be read becomes the potential code; the last such one
			// wins.
			if (found.isEmpty()) {
				potential = corners
				continue
			}
			// Crop reads already present under the same format-and-value key are not added again,
			// and the list is re-sorted.
			found.filter { hit -> results.none { multiCodeCandidateKey(it) == multiCodeCandidateKey(hit) } }.forEach { results.add(it) }
			sortBarcodeResults(results)
		}
		// Embedded sessions take no stills, so the pending policy and local still request are
		// full-screen only.
		if (embeddedHost != null) return results
		// Epoch text changes with any rebind, zoom generation change or zoom request, so the
		// pending policy can tell observations from different views apart.
		val epoch = "$bindingGeneration/${autoZoomGeneration.get()}/$autoZoomRequestSequence"
		multiCodePendingPolicy.observe(now, SystemClock.elapsedRealtime(), epoch, results.firstOrNull()?.let { multiCodeCandidateKey(it) }, potential != null)
		potential?.let { requestLocalQrStill(it, decodedCorners, now, image.width, image.height, image.imageInfo.rotationDegrees) }
		return results
	}

	// Lazily built QR-only client, kept for the session; setFormats leaves it alone because its
	// formats are fixed.
	private fun qrClient() = qrScanner ?: buildBarcodeScannerForFormats(setOf("qrCode")).also { qrScanner = it }

	// Four corner points become eight floats in x, y order; any other count gives null.
	private fun uprightCorners(barcode: Barcode): FloatArray? =
		barcode.cornerPoints?.takeIf { it.size == 4 }?.flatMap { listOf(it.x.toFloat(), it.y.toFloat()) }?.toFloatArray()

	/** Raw sensor coordinates to the view, which shows the upright frame FILL_CENTER. */
	private fun previewMapping(rawWidth: Int, rawHeight: Int, rotation: Int): Matrix {
		val uprightWidth = if (rotation % 180 == 0) rawWidth else rawHeight
		val uprightHeight = if (rotation % 180 == 0) rawHeight else rawWidth
		val scale = maxOf(previewView.width.toFloat() / uprightWidth, previewView.height.toFloat() / uprightHeight)
		return Matrix().apply {
			postRotate(rotation.toFloat())
			when (rotation) {
				90 -> postTranslate(rawHeight.toFloat(), 0f)
				180 -> postTranslate(rawWidth.toFloat(), rawHeight.toFloat())
				270 -> postTranslate(0f, rawWidth.toFloat())
			}
			postScale(scale, scale)
			postTranslate((previewView.width - uprightWidth * scale) / 2f, (previewView.height - uprightHeight * scale) / 2f)
		}
	}

	/**
	 * A still for a potential code: the lens focuses on it first (MULTI_CODE_HIGH_RESOLUTION_FOCUS_WAIT_MS),
	 * at most MAX_MULTI_CODE_HIGH_RESOLUTION_ATTEMPTS times per detection, MULTI_CODE_HIGH_RESOLUTION_RETRY_GRACE_MS
	 * apart. Its place is kept in view coordinates (MultiCodeLocalQrRegion), which hold for a still of any size.
	 */
	private fun requestLocalQrStill(corners: FloatArray, decodedCorners: List<FloatArray>, now: Long, rawWidth: Int, rawHeight: Int, rotation: Int) {
		val capture = imageCapture ?: return
		// No more than two stills per detection, and no second one within 1500 ms of the first.
		if (localQrAttempts >= MAX_MULTI_CODE_HIGH_RESOLUTION_ATTEMPTS || now - lastLocalQrStillAt < MULTI_CODE_HIGH_RESOLUTION_RETRY_GRACE_MS) return
		if (!stillsEligible()) return
		val mapping = previewMapping(rawWidth, rawHeight, rotation)
		val place = ScanMultiCodeCropPolicy.uprightToPreview(corners, mapping, rawWidth, rawHeight, rotation) ?: return
		// The cooldown after a finished still is bypassed so a local still can follow a
		// whole-frame one at once.
		if (!highResolutionPolicy.tryStartImmediate(now, bypassCompletedCooldown = true)) return
		localQrAttempts += 1
		localQrFallback += 1
		lastLocalQrStillAt = now
		val region = MultiCodeLocalQrRegion(place, now, localQrFallback, bindingGeneration, autoZoomGeneration.get(), autoZoomRequestSequence, zoomRatio,
			previewView.width, previewView.height, previewView.display?.rotation ?: 0)
		// Deadline after which the still's region is no longer trusted: now plus 350 ms of focus
		// plus 1500 ms.
		val deadline = now + MULTI_CODE_HIGH_RESOLUTION_FOCUS_WAIT_MS + MULTI_CODE_HIGH_RESOLUTION_GRACE_MS
		val attempt = HighResolutionAttempt(highResolutionGeneration(), autoZoomRequestSequence, zoomRatio, bindingGeneration, localQrAttempts, deadline)
		attempt.localQrContext = MultiCodeLocalQrContext(now, multiCodePendingSince, multiCodeDetectionGeneration,
			decodedCorners.mapNotNull { ScanMultiCodeCropPolicy.uprightToPreview(it, mapping, rawWidth, rawHeight, rotation) }, region)
		diagnostic("局部二维码", "高分辨率 第${localQrAttempts}次")
		// Focus goes to the midpoint of the first and third corners, the region's diagonal, and
		// the still is taken 350 ms later.
		mainHandler.post {
			focusAt((place[0] + place[4]) / 2f, (place[1] + place[5]) / 2f, false)
			mainHandler.postDelayed({ takeStill(capture, attempt) }, MULTI_CODE_HIGH_RESOLUTION_FOCUS_WAIT_MS)
		}
	}

	/** Reads the potential code's place in the still; only codes apart from those read count. */
	private fun readLocalQrRegion(attempt: HighResolutionAttempt, context: MultiCodeLocalQrContext, bitmap: Bitmap, rotation: Int, now: Long): MutableList<NativeScanResult> {
		// A context with no region reads nothing.
		val region = context.region ?: return mutableListOf()
		// The place holds only within the detection and zoom request it was seen in, until the deadline
		// (readHighResolution has already checked the layout and zoom generation).
		if (now > attempt.absoluteDeadlineAt || context.detectionGeneration != multiCodeDetectionGeneration ||
			region.zoomRequest != autoZoomRequestSequence || region.zoomRatio != zoomRatio) return mutableListOf()
		// The still is rotated upright so the region mapped back from the view lines up with its
		// pixels; the rotated copy is freed below.
		val upright = if (rotation == 0) bitmap else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
		val corners = ScanMultiCodeCropPolicy.previewToUpright(region.corners, previewMapping(bitmap.width, bitmap.height, rotation), bitmap.width, bitmap.height, rotation)
		val found = try {
			val crop = corners?.let { ScanMultiCodeCropPolicy.paddedCrop(it, upright.width, upright.height) } ?: return mutableListOf()
			readEnlarged(upright, crop, crop, qrClient(), upright.width, upright.height)
		} finally {
			if (upright !== bitmap) upright.recycle()
		}
		diagnostic("局部二维码", "高分辨率识别=${found.size}")
		// Codes overlapping those already read are dropped, and each survivor is marked with this
		// still's time so collectMultiCodeCandidates can accept it within its grace period.
		return found.filter { ScanMultiCodeCropPolicy.independent(it.previewCornerPoints ?: FloatArray(0), context.decodedCorners) }
			.map { it.copy(multiCodeUnobservedCapturedAt = now) }.toMutableList()
	}

	/** Barcodes found in a part of the frame are placed back by that part's offset and scale. */
	private fun selectFrameResults(barcodes: List<Barcode>, width: Int, height: Int, partLeft: Float = 0f, partTop: Float = 0f, partScale: Float = 1f): MutableList<NativeScanResult> {
		val viewWidth = previewView.width.toFloat()
		val viewHeight = previewView.height.toFloat()
		// FILL_CENTER: the frame is scaled to cover the view and centred.
		val scale = if (viewWidth > 0 && viewHeight > 0) maxOf(viewWidth / width, viewHeight / height) else 0f
		val offsetX = (viewWidth - width * scale) / 2f
		val offsetY = (viewHeight - height * scale) / 2f
		val results = mutableListOf<NativeScanResult>()
		for (barcode in barcodes) {
			val rawValue = barcode.rawValue
			if (rawValue.isNullOrBlank()) continue
			val formatName = toFormatNameByRawValue(barcode.format)
			val value = normalizeBarcodeValue(rawValue, formatName)
			if (value.isBlank() || isInvalidRequestedFormats(requestedFormats) ||
				(requestedFormats.isNotEmpty() && formatName !in requestedFormats) ||
				!passesLengthFilter(value, formatName, minBarcodeLength)
			) continue
			// Boxes are kept in frame pixels, undoing the part's enlargement and offset, so area
			// and sorting match whole-frame hits.
			val box = barcode.boundingBox?.let {
				Rect((it.left / partScale + partLeft).toInt(), (it.top / partScale + partTop).toInt(), (it.right / partScale + partLeft).toInt(), (it.bottom / partScale + partTop).toInt())
			}
			val corners = barcode.cornerPoints?.takeIf { it.size == 4 }
				?.flatMap { listOf((it.x / partScale + partLeft) * scale + offsetX, (it.y / partScale + partTop) * scale + offsetY) }?.toFloatArray()
			val previewBounds = box?.let { RectF(it.left * scale + offsetX, it.top * scale + offsetY, it.right * scale + offsetX, it.bottom * scale + offsetY) }
			results.add(NativeScanResult(
				value, formatName, formatName, box?.let { it.width() * it.height() } ?: 0, box, width, height,
				previewBounds?.centerX(), previewBounds?.centerY(), previewBounds.takeIf { scale > 0f }, corners.takeIf { scale > 0f }
			))
		}
		sortBarcodeResults(results)
		return results
	}

	// Feeds the auto zoom policy one observation per frame: every detected box normalized to 0
	// through 1 of the frame, each tagged QR or other, and whether anything was read.
	private fun observeAutoZoom(barcodes: List<Barcode>, decoded: Boolean, now: Long, width: Int, height: Int) {
		val currentCamera = camera ?: return
		// No new suggestion while one is on its way to the main thread or animating.
		if (!autoZoomEnabled || autoZoomRequestInFlight) return
		val candidates = barcodes.mapNotNull { barcode ->
			val box = barcode.boundingBox ?: return@mapNotNull null
			ScanAutoZoomCandidate(
				box.left.toFloat() / width, box.top.toFloat() / height, box.right.toFloat() / width, box.bottom.toFloat() / height,
				if (barcode.format == Barcode.FORMAT_QR_CODE) ScanAutoZoomCandidate.QR_CODE else ScanAutoZoomCandidate.OTHER
			)
		}
		val observation = ScanAutoZoomObservation(now, autoZoomGeneration.get(), width, height, zoomRatio, candidates, decoded)
		val maxZoom = currentCamera.cameraInfo.zoomState.value?.maxZoomRatio ?: 1f
		val target = autoZoomPolicy.suggest(observation, now, zoomRatio, maxZoom, true) ?: return
		// Set before posting so the next frames skip until startAutoZoomAnimation or
		// cancelAutoZoomAnimation clears it.
		autoZoomRequestInFlight = true
		mainHandler.post { startAutoZoomAnimation(currentCamera, target) }
	}

	private fun startAutoZoomAnimation(currentCamera: Camera, target: Float) {
		// The camera may have been rebound or the session dismissed since the suggestion; the
		// request is then dropped.
		if (dismissed || camera !== currentCamera) {
			autoZoomRequestInFlight = false
			return
		}
		cancelAutoZoomAnimation()
		autoZoomRequestInFlight = true
		// The new sequence number tags this animation, and stills taken under an older number no
		// longer match.
		autoZoomRequestSequence += 1
		val now = SystemClock.elapsedRealtime()
		val animation = AutoZoomAnimation(
			autoZoomRequestSequence, this, autoZoomGeneration.get(), currentCamera,
			0L, now, 360L, zoomRatio, target, 16L
		)
		autoZoomAnimationRunnable = animation
		diagnostic("自动拉近", "from=$zoomRatio to=$target")
		previewView.post(animation)
	}

	// Stops any running animation and bumps the request sequence, which also expires local QR
	// regions captured under the cancelled request.
	fun cancelAutoZoomAnimation() {
		autoZoomAnimationRunnable?.let { previewView.removeCallbacks(it) }
		autoZoomAnimationRunnable = null
		autoZoomAnimationFuture = null
		autoZoomRequestInFlight = false
		autoZoomRequestSequence += 1
	}

	private fun collectMultiCodeCandidates(results: List<NativeScanResult>, now: Long, width: Int, height: Int) {
		// The first frame of a round starts the wait, a new detection generation and a fresh still
		// budget.
		if (multiCodePendingSince < 0) {
			multiCodePendingSince = now
			multiCodeDetectionGeneration += 1
			localQrAttempts = 0
		}
		val observation = MultiCodeObservation(now, bindingGeneration, autoZoomGeneration.get(), autoZoomRequestSequence, zoomRatio, width, height, 0)
		results.forEach {
			val key = multiCodeCandidateKey(it)
			// The latest sighting replaces older ones, each tagged with the binding, zoom and
			// frame it came from.
			multiCodePending[key] = it.copy(multiCodeObservation = observation)
			multiCodeHits[key] = (multiCodeHits[key] ?: 0) + 1
		}
		// Codes keep arriving while the view settles; the choice is offered once the wait is over.
		if (now - multiCodePendingSince < multiCodeWaitMs) return
		// A code counts when it was seen often enough, recently, and at the zoom and binding in use;
		// one read only from a still counts for MULTI_CODE_HIGH_RESOLUTION_GRACE_MS.
		val candidates = multiCodePending.filter { (key, result) ->
			val seen = result.multiCodeObservation!!
			// A still-read code counts for 1500 ms after capture even if never seen live.
			val fromStill = result.multiCodeUnobservedCapturedAt?.let { now - it <= MULTI_CODE_HIGH_RESOLUTION_GRACE_MS } == true
			(fromStill || (multiCodeHits[key] ?: 0) >= MULTI_CODE_SELECTION_REQUIRED_HITS && now - seen.capturedAt <= MULTI_CODE_SELECTION_STALE_MS) &&
				seen.zoomGeneration == autoZoomGeneration.get() && seen.layout == bindingGeneration
		}.values.sortedWith(MultiCodeKeyComparator(AreaDescendingComparator(), this))
		// A lone code waits while a potential second one is in view, for up to FULL_SCREEN_MULTI_CODE_POTENTIAL_WAIT_MS.
		val lone = candidates.singleOrNull()
		if (lone != null && embeddedHost == null && multiCodePendingPolicy.hasHeld &&
			!multiCodePendingPolicy.confirms(multiCodeCandidateKey(lone), lone.multiCodeObservation!!.capturedAt, now) &&
			now - multiCodePendingSince < multiCodeWaitMs + FULL_SCREEN_MULTI_CODE_POTENTIAL_WAIT_MS
		) return
		// The round ends here, so the next frame starts a fresh wait.
		multiCodePending.clear()
		multiCodeHits.clear()
		multiCodePendingSince = -1L
		multiCodePendingPolicy.reset()
		if (candidates.isEmpty()) return
		// A single eligible code is delivered at once, with no selection UI.
		if (candidates.size == 1) {
			terminal.set(true)
			deliver(candidates, "实时")
			return
		}
		// Frozen frames are skipped until a candidate is chosen or selection is resumed.
		multiCodeSelectionFrozen = true
		selectionSequence += 1
		// Ids look like "candidate-3-1", with the round number, then the 1-based position in area
		// order.
		multiCodeCandidates = candidates.mapIndexed { index, result -> Pair("candidate-$selectionSequence-${index + 1}", result) }
		mainHandler.post { presentMultiCodeSelection() }
	}

	private fun presentMultiCodeSelection() {
		// Selection may have ended between posting and running, through dismissal or
		// resumeMultiCodeSelection.
		if (dismissed || !multiCodeSelectionFrozen) return
		val candidates = multiCodeCandidates
		diagnostic("多码选择", "count=${candidates.size} mode=$multiCodeSelectionRenderMode")
		// Custom mode leaves drawing to the caller: only the selection JSON is sent.
		if (multiCodeSelectionRenderMode == "custom") {
			emitOverlayEvent("multiCodeSelectionChanged", multiCodeSelectionJson(true, candidates))
			return
		}
		markerLayer.removeAllViews()
		// Marker size in pixels is the style size but at least 44 dp, so every marker stays
		// tappable.
		val size = (maxOf(markerStyle.sizeDp, MULTI_CODE_SELECTION_TOUCH_TARGET_DP.toFloat()) * density).toInt()
		candidates.forEachIndexed { index, (id, result) ->
			val marker = TextView(activity).apply {
				text = (index + 1).toString()
				gravity = Gravity.CENTER
				setTextColor(markerStyle.foregroundColor)
				textSize = 16f
				contentDescription = result.value
				background = GradientDrawable().apply {
					cornerRadius = markerStyle.cornerRadiusDp * density
					setColor(markerStyle.backgroundColor)
					setStroke((2 * density).toInt(), markerStyle.borderColor)
				}
				setOnClickListener { selectMultiCodeCandidate(id) }
			}
			val centerX = result.previewCenterX ?: 0f
			val centerY = result.previewCenterY ?: 0f
			markerLayer.addView(marker, FrameLayout.LayoutParams(size, size).apply {
				// Margins centre each marker on its code's preview centre; a code with no preview
				// centre lands at the top-left.
				leftMargin = (centerX - size / 2f).toInt()
				topMargin = (centerY - size / 2f).toInt()
			})
		}
	}

	// Positions are clamped into the view and normalized by its size, with width and height at
	// least 1 so the division is safe; missing corner points are sent as eight zeros.
	private fun multiCodeSelectionJson(frozen: Boolean, candidates: List<Pair<String, NativeScanResult>>): String {
		val viewWidth = previewView.width.toFloat().coerceAtLeast(1f)
		val viewHeight = previewView.height.toFloat().coerceAtLeast(1f)
		val list = JSONArray()
		candidates.forEach { (id, result) ->
			val bounds = result.previewBounds ?: RectF()
			val left = bounds.left.coerceIn(0f, viewWidth)
			val top = bounds.top.coerceIn(0f, viewHeight)
			val width = (bounds.right.coerceIn(0f, viewWidth) - left).coerceAtLeast(0f)
			val height = (bounds.bottom.coerceIn(0f, viewHeight) - top).coerceAtLeast(0f)
			val centerX = (result.previewCenterX ?: 0f).coerceIn(0f, viewWidth)
			val centerY = (result.previewCenterY ?: 0f).coerceIn(0f, viewHeight)
			list.put(JSONObject()
				.put("id", id).put("value", result.value).put("format", result.formatName).put("rawType", result.rawType)
				.put("bounds", JSONObject().put("x", left).put("y", top).put("width", width).put("height", height))
				.put("center", JSONObject().put("x", centerX).put("y", centerY))
				.put("cornerPoints", JSONArray().also { points -> (result.previewCornerPoints ?: FloatArray(8)).forEach { points.put(it.coerceAtLeast(0f)) } })
				.put("normalizedBounds", JSONObject().put("x", left / viewWidth).put("y", top / viewHeight).put("width", width / viewWidth).put("height", height / viewHeight))
				.put("normalizedCenter", JSONObject().put("x", centerX / viewWidth).put("y", centerY / viewHeight)))
		}
		return JSONObject()
			.put("scannerId", scannerId).put("timestamp", System.currentTimeMillis()).put("selectionId", "selection-$selectionSequence")
			.put("frozen", frozen).put("coordinateSpace", "component").put("unit", "px")
			.put("viewWidth", previewView.width).put("viewHeight", previewView.height).put("candidates", list).toString()
	}

	// Unknown ids are ignored. The chosen code is delivered first and the other candidates follow
	// it in their previous order.
	fun selectMultiCodeCandidate(candidateId: String) {
		if (dismissed || !multiCodeSelectionFrozen) return
		val chosen = multiCodeCandidates.firstOrNull { it.first == candidateId }?.second ?: return
		val others = multiCodeCandidates.map { it.second }.filter { it !== chosen }
		markerLayer.removeAllViews()
		multiCodeCandidates = emptyList()
		terminal.set(true)
		deliver(listOf(chosen) + others, "多码选择")
	}

	// Resuming clears the markers and unfreezes analysis; custom mode also gets an empty, unfrozen
	// selection so it can remove its own markers.
	fun resumeMultiCodeSelection() {
		if (dismissed || !multiCodeSelectionFrozen) return
		markerLayer.removeAllViews()
		multiCodeCandidates = emptyList()
		multiCodeSelectionFrozen = false
		if (multiCodeSelectionRenderMode == "custom") emitOverlayEvent("multiCodeSelectionChanged", multiCodeSelectionJson(false, emptyList()))
	}

	// Embedded sessions send the located JSON when every result has view coordinates; full-screen
	// sessions always send the separator payload.
	private fun payloadOf(results: List<NativeScanResult>): String {
		val payload = if (embeddedHost != null) encodeLocatedNativeResultsPayload(results, previewView.width, previewView.height)
			else encodeNativeResultsPayload(results)
		return payload ?: ""
	}

	// The payload is built on the calling thread while the view size is known; the callback runs
	// on the main thread and is skipped if the session was dismissed meanwhile.
	private fun deliver(results: List<NativeScanResult>, route: String) {
		val delivered = if (returnAllResults) results else listOf(results.first())
		val payload = payloadOf(delivered)
		mainHandler.post {
			if (dismissed) return@post
			val first = delivered.first()
			ScanFeedback.play(activity, beepOnScan, vibrateOnScan)
			diagnosticDelivery(route, delivered.size, first.formatName)
			onResult(first.value, first.formatName, first.rawType, payload)
			finishIfSingleShot()
		}
	}

	// Saves the success frame on the analysis thread, then delivers on the main thread with the
	// saved file's path and size.
	private fun captureAndDeliver(frame: ScanSuccessFrame, results: List<NativeScanResult>) {
		captureSaveInFlight.set(true)
		val delivered = if (returnAllResults) results else listOf(results.first())
		val payload = payloadOf(delivered)
		try {
			val saved = frame.save(activity)
			mainHandler.post {
				captureSaveInFlight.set(false)
				if (dismissed) {
					// A file saved after dismissal is deleted so it does not remain on disk with
					// no callback reporting it.
					saved.file.delete()
					return@post
				}
				val first = delivered.first()
				ScanFeedback.play(activity, beepOnScan, vibrateOnScan)
				diagnosticDelivery("抓图", delivered.size, first.formatName)
				onCapturedResult(first.value, first.formatName, first.rawType, payload, saved.file.absolutePath, saved.width, saved.height)
				finishIfSingleShot()
			}
		} catch (error: Throwable) {
			mainHandler.post {
				captureSaveInFlight.set(false)
				// An error ends the session, as the callers' error handlers expect.
				if (!dismissed) {
					onError("9010013: 扫码图片保存失败：${error.message ?: "unknown"}")
					dismissSilently()
				}
			}
		} finally {
			// The frame is released whether saving succeeded or failed; the saved file, if any, is
			// separate.
			frame.release()
		}
	}

	// In continuous mode, or when already dismissed, only the multi-code freeze is lifted; a
	// single-shot session sends "stopped" and ends.
	private fun finishIfSingleShot() {
		if (continuous || dismissed) {
			multiCodeSelectionFrozen = false
			return
		}
		emitOverlayEvent("stopped", null)
		dismissSilently()
	}

	// Cancelling auto zoom keeps a zoom animation from changing the view while paused.
	fun pauseScan() {
		paused = true
		cancelAutoZoomAnimation()
		emitOverlayEvent("paused", null)
	}

	fun resumeScan() {
		paused = false
		emitOverlayEvent("resumed", null)
	}

	// The camera call is skipped before binding; startCamera applies torchEnabled once bound.
	fun setTorchEnabled(enabled: Boolean) {
		torchEnabled = enabled
		camera?.cameraControl?.enableTorch(enabled)
		refreshTorchButton()
	}

	// Without a camera only values below 1 are raised; bound, the ratio is clamped to the camera's
	// range, so 10 with a maximum of 8 gives 8.
	fun setZoomRatio(ratio: Float) {
		val currentCamera = camera
		val state = currentCamera?.cameraInfo?.zoomState?.value
		// The ratio is kept within what the camera can do.
		val clamped = if (state != null) ratio.coerceIn(state.minZoomRatio, state.maxZoomRatio) else ratio.coerceAtLeast(1f)
		zoomRatio = clamped
		cancelAutoZoomAnimation()
		// Manual zoom invalidates auto zoom history and every observation and still taken at the
		// old zoom.
		autoZoomPolicy.invalidate(autoZoomGeneration.incrementAndGet())
		currentCamera?.cameraControl?.setZoomRatio(clamped)
	}

	fun setAutoZoom(enabled: Boolean) {
		autoZoomEnabled = enabled
		cancelAutoZoomAnimation()
		autoZoomPolicy.invalidate(autoZoomGeneration.incrementAndGet())
	}

	fun finishAlbumTransition() {
		autoZoomAlbumSuspended = false
	}

	// Swaps in new main and linear clients and closes the old ones; the Data Matrix and QR clients
	// have fixed formats and are kept.
	fun setFormats(formatsCsv: String) {
		val previous = barcodeScanner
		val previousLinear = linearScanner
		requestedFormats = parseRequestedFormats(formatsCsv)
		barcodeScanner = buildBarcodeScannerForFormats(requestedFormats)
		linearScanner = null
		try { previous.close(); previousLinear?.close() } catch (_: Throwable) {}
	}

	fun focusAt(x: Float, y: Float) {
		focusAt(x, y, true)
	}

	// Focus starts at the view point in every case; only taps announce it, with a ring in
	// full-screen mode and a focusTapped event with the coordinates.
	private fun focusAt(x: Float, y: Float, announce: Boolean) {
		val currentCamera = camera ?: return
		val point = previewView.meteringPointFactory.createPoint(x, y)
		currentCamera.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
		if (!announce) return
		if (visibility.showFocusIndicator && embeddedHost == null) showFocusIndicator(x, y)
		emitOverlayEvent("focusTapped", JSONObject().put("x", x.toDouble()).put("y", y.toDouble()).toString())
	}

	// The 56 dp ring is centred on the tap and removed after 600 ms.
	private fun showFocusIndicator(x: Float, y: Float) {
		val size = (56 * density).toInt()
		val ring = View(activity).apply {
			background = GradientDrawable().apply {
				shape = GradientDrawable.OVAL
				setStroke((2 * density).toInt(), Color.WHITE)
			}
		}
		markerLayer.addView(ring, FrameLayout.LayoutParams(size, size).apply {
			leftMargin = (x - size / 2f).toInt()
			topMargin = (y - size / 2f).toInt()
		})
		mainHandler.postDelayed({ markerLayer.removeView(ring) }, 600L)
	}

	// Logs the album decode outcome and its time against this session's diagnostics; a failed task
	// counts as 0 results.
	fun observeDiagnosticAlbumTask(task: Task<List<NativeScanResult>>, startedAt: Long) {
		task.addOnCompleteListener { completed ->
			val state = if (completed.isSuccessful) "成功" else "失败"
			val count = if (completed.isSuccessful) completed.result?.size ?: 0 else 0
			diagnosticCounters.decode("相册", SystemClock.elapsedRealtime(), SystemClock.elapsedRealtime() - startedAt, state, count)
				?.let { diagnostic("相册识别", it) }
		}
	}

	fun diagnosticDelivery(route: String, count: Int, format: String) {
		if (diagnosticSession == null) return
		diagnostic("回调交付", "链路=$route 数量=$count 格式=$format 序号=${diagnosticCounters.delivery()}")
	}

	fun diagnosticOpenFailed(error: Throwable) {
		diagnostic("打开失败", error.message ?: error.toString(), retain = true)
	}

	// Runs once. Order matters: flags first so in-flight frames stop, then the camera unbind and
	// lifecycle end, the view removal, closing the clients, the delayed executor shutdown, the
	// diagnostic summary, and finally onSessionDismissed so ScanCaptureNative can clear its
	// reference.
	fun dismissSilently() {
		if (dismissed) return
		dismissed = true
		terminal.set(true)
		cancelAutoZoomAnimation()
		try {
			imageAnalysis?.clearAnalyzer()
			cameraProvider?.unbindAll()
		} catch (error: Throwable) {
			Log.w("ScanCaptureNative", "unbind camera failed", error)
		}
		camera = null
		// Moving to DESTROYED is skipped only for a session never started, because a lifecycle
		// cannot go from INITIALIZED to DESTROYED.
		if (lifecycleRegistry.currentState != Lifecycle.State.INITIALIZED) lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
		(root?.parent as? ViewGroup)?.removeView(root)
		root = null
		try { barcodeScanner.close(); linearScanner?.close(); dataMatrixScanner?.close(); qrScanner?.close() } catch (_: Throwable) {}
		// Frames already queued may still run; the executor is shut down once they have drained.
		mainHandler.postDelayed({ analysisExecutor.shutdown() }, CAMERA_EXECUTOR_SHUTDOWN_DELAY_MS)
		diagnosticSession?.let {
			diagnostic("汇总", diagnosticCounters.summary(), retain = true)
			ScanCaptureNative.diagnosticBuffer.close(it, SystemClock.elapsedRealtime())
		}
		onSessionDismissed(this)
	}
}
