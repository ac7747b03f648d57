/*
 * Embeds a native camera barcode scanner in a uni-app view. The component owns a black FrameLayout
 * host, registers a bridge of callbacks under a scanner id, and opens, pauses, resumes, stops and
 * destroys the native session through ScanCaptureNative. Prop setters store a value and dispatch
 * it to watchers from $init, which mostly restart the session so that open-time options take
 * effect. Starting, stopping or releasing a session bumps sessionGeneration, and every native
 * callback carries the generation it was opened with, so output from a replaced session is
 * dropped; captureDeliveryGeneration does the same for captured images still waiting for delivery.
 * The expected order is NVLoad (host), then NVLoaded (bind and maybe start), then
 * releaseComponent, which runs at most once.
 */
package uts.sdk.modules.lizhaoScanPro

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus

import java.io.File

import uts.lizhaoscanpro.android.ScanCaptureNative

open class LizhaoScanProComponent : UTSComponent<FrameLayout> {
    constructor(instance: UniSDKInstance?, parent: AbsVContainer<*>?, componentData: AbsComponentData<*>?) : super(instance, parent, componentData)

    /**
     * Requested registry id. The id actually bound lives in registeredScannerId, which stays empty
     * after a failed bind, so native calls are skipped until a bind succeeds.
     */
    open var scannerId: String = "embedded"

    /**
     * Each item must be a String for castFormats. An empty array is treated as "all" by
     * normalizedFormats.
     */
    open var formats: UTSArray<Any> = _uA("all")

    /**
     * A negative value is rejected by its watcher and by startWithOptions.
     */
    open var minBarcodeLength: Number = 0

    open var returnAllResults: Boolean = false

    /**
     * Only takes effect in single-shot mode, see isEmbeddedMultiCodeSelectionActive.
     * startWithOptions refuses to run while this and captureOnSuccess are both set.
     */
    open var enableMultiCodeSelection: Boolean = false

    /**
     * When set, native results may carry a temp image file. handleNativeResult either delivers the
     * file in the scan event or deletes it.
     */
    open var captureOnSuccess: Boolean = false

    open var multiCodeSelectionRenderMode: String = "native"

    /**
     * Out-of-range values are clamped to 200..1500 at open time, and non-finite values become 500.
     */
    open var multiCodeDetectionWaitMs: Number = 500

    open var multiCodeMarkerStyle: Any = _uO()

    open var continuous: Boolean = false

    open var continuousIntervalMs: Number = 0

    open var autoStart: Boolean = true

    /**
     * Copied into currentZoomRatio in NVLoaded. Later changes go through applyZoomRatio, which
     * rejects values of zero or below.
     */
    open var zoomRatio: Number = 1

    open var autoZoom: Boolean = false

    open var torchEnabled: Boolean = false

    open var nearFocusLock: Boolean = false

    open var beepOnScan: Boolean = false

    open var vibrateOnScan: Boolean = false

    /**
     * Created in NVLoaded and cleared on release. bindRegistry refuses to bind while this is null.
     */
    private var componentBridge: ScanEmbeddedComponentBridge? = null
    private var nativeHost: FrameLayout? = null
    /**
     * Non-empty only while this component is registered. Most native calls check it first, so they
     * do nothing when unbound.
     */
    private var registeredScannerId = ""
    /**
     * Set after a successful open or on cameraReady. Cleared on stop, on close, on a native error
     * and on release. A paused session still counts as opened.
     */
    private var nativeOpened = false
    /**
     * Suppresses events and actions after release. Both this flag and componentReleased are reset
     * by NVLoad so a reloaded view can work again.
     */
    private var componentDisposed = false
    private var componentReleased = false
    private var currentTorchEnabled = false
    /**
     * Incremented by every start, stop and release. Callbacks tagged with an older value are
     * ignored.
     */
    private var sessionGeneration: Number = 0
    /**
     * Incremented by pause, resume and setScanFormats while captureOnSuccess is set. This voids
     * images that were captured but not yet emitted.
     */
    private var captureDeliveryGeneration: Number = 0
    /**
     * Counts delivered results. Nothing shown resets it between sessions.
     */
    private var frameIndex: Number = 0
    /**
     * One of stopped, starting, running, paused or destroyed. It drives the idempotence checks in
     * startWithOptions and restartForConfigurationChange.
     */
    private var currentStatus = "stopped"
    private var currentZoomRatio: Number = 1
    /**
     * -1 means no ready event has been sent for the current session. The value keeps the ready
     * event to once per generation.
     */
    private var readyGeneration: Number = -1

    override fun created() {}

    /**
     * Watchers fire when the prop setters call $componentWatchDispatch. Options that native code
     * reads only at open restart the session, while zoom, torch and formats are applied to the
     * live session.
     */
    override fun `$init`() {
        val component = this
        component.`$watch`("scannerId", fun(value: String, oldValue: String) {
            component.rebindScannerId(value, oldValue)
        })
        component.`$watch`("formats", fun(value: UTSArray<Any>, oldValue: UTSArray<Any>) {
            component.setScanFormats(component.castFormats(value))
        })
        component.`$watch`("minBarcodeLength", fun(value: Number, oldValue: Number) {
            // A negative length emits an error and leaves the running session on its previous
            // length.
            if (value < 0) {
                component.emitComponentError(9010009, _uO("field" to "minBarcodeLength", "value" to value))
            } else {
                component.restartForConfigurationChange()
            }
        })
        component.`$watch`("returnAllResults", fun(value: Boolean, oldValue: Boolean) { component.restartForConfigurationChange() })
        component.`$watch`("enableMultiCodeSelection", fun(value: Boolean, oldValue: Boolean) { component.restartForConfigurationChange() })
        component.`$watch`("captureOnSuccess", fun(value: Boolean, oldValue: Boolean) { component.restartForConfigurationChange() })
        // These three options restart the session only while multi-code selection is active.
        component.`$watch`("multiCodeSelectionRenderMode", fun(value: String, oldValue: String) { component.restartForMultiCodeConfigurationChange() })
        component.`$watch`("multiCodeDetectionWaitMs", fun(value: Number, oldValue: Number) { component.restartForMultiCodeConfigurationChange() })
        component.`$watch`("multiCodeMarkerStyle", fun(value: Any, oldValue: Any) { component.restartForMultiCodeConfigurationChange() })
        component.`$watch`("continuous", fun(value: Boolean, oldValue: Boolean) { component.restartForConfigurationChange() })
        component.`$watch`("continuousIntervalMs", fun(value: Number, oldValue: Number) {
            if (value < 0) {
                component.emitComponentError(9010009, _uO("field" to "continuousIntervalMs", "value" to value))
            } else {
                component.restartForConfigurationChange()
            }
        })
        // Toggling autoStart starts or stops directly, rather than restarting.
        component.`$watch`("autoStart", fun(value: Boolean, oldValue: Boolean) { if (value) component.start() else component.stop() })
        component.`$watch`("zoomRatio", fun(value: Number, oldValue: Number) { component.applyZoomRatio(value) })
        component.`$watch`("torchEnabled", fun(value: Boolean, oldValue: Boolean) { component.applyTorchEnabled(value) })
        component.`$watch`("nearFocusLock", fun(value: Boolean, oldValue: Boolean) { component.restartForConfigurationChange() })
        component.`$watch`("autoZoom", fun(value: Boolean, oldValue: Boolean) { component.restartForConfigurationChange() })
        component.`$watch`("beepOnScan", fun(value: Boolean, oldValue: Boolean) { component.restartForConfigurationChange() })
        component.`$watch`("vibrateOnScan", fun(value: Boolean, oldValue: Boolean) { component.restartForConfigurationChange() })
    }

    /**
     * Clears both release flags so a view loaded again after a release can start sessions.
     */
    override fun NVLoad(): FrameLayout {
        componentDisposed = false
        componentReleased = false
        // Requires an Android context; the !! throws if there is none.
        val context: Context = this.`$androidContext`!!
        val root = FrameLayout(context)
        root.setBackgroundColor(Color.BLACK)
        nativeHost = root
        return root
    }

    /**
     * Torch and zoom are copied into their current values before any start, because
     * openNativeSession reads only the current values. The bridge has to exist before
     * bindRegistry, which rejects a null bridge. If binding fails, the method returns with no
     * start and no status change.
     */
    override fun NVLoaded() {
        currentTorchEnabled = torchEnabled
        currentZoomRatio = zoomRatio
        componentBridge = createComponentBridge()
        if (!bindRegistry(scannerId)) {
            return
        }
        if (autoStart) {
            start()
        } else {
            updateStatus("stopped")
        }
    }

    /**
     * Both unload paths call releaseComponent. The componentReleased flag turns the second call
     * into a no-op.
     */
    override fun NVBeforeUnload() {
        releaseComponent()
    }

    override fun unmounted() {
        releaseComponent()
    }

    /**
     * Posts to the host view when one exists, otherwise to the activity. With neither, the action
     * runs inline on the calling thread. Posting defers the action to a later loop turn even on
     * the UI thread.
     */
    open fun runOnUiThread(action: () -> Unit) {
        val host = nativeHost
        if (host != null) {
            host.post(ScanProUiRunnable(action))
            return
        }
        val activity = UTSAndroid.getUniActivity()
        if (activity != null) {
            activity.runOnUiThread(ScanProUiRunnable(action))
        } else {
            action()
        }
    }

    /**
     * Example: an event queued with generation 3 is dropped if stop raises sessionGeneration to 4
     * before the runnable runs. A generation of -1 is never filtered. allowDisposed lets the final
     * destroyed state change through after disposal. Listener exceptions are logged, not rethrown.
     */
    open fun emitOnUiThread(name: String, payload: Any, allowDisposed: Boolean = false, generation: Number = -1) {
        val component = this
        runOnUiThread(fun() {
            // A non-negative generation ties the event to one scan session; stale sessions are dropped
            if (generation >= 0 && !numberEquals(generation, component.sessionGeneration)) {
                return
            }
            if (component.componentDisposed && !allowDisposed) {
                return
            }
            try {
                component.`$emit`(name, payload)
            } catch (error: Exception) {
                console.log("扫码组件事件回调异常：" + error)
            }
        })
    }

    /**
     * Every item is cast to String, so a non-string item makes the cast throw.
     */
    open fun castFormats(values: UTSArray<Any>): UTSArray<String> {
        return UTSArray<String>().apply {
            values.forEach { item ->
                push(item as String)
            }
        }
    }

    /**
     * Example: formats [] gives ["all"], which openNativeSession joins to "all".
     */
    open fun normalizedFormats(): UTSArray<String> {
        val values = castFormats(formats)
        return if (values.size == 0) _uA("all") else values
    }

    /**
     * The candidate id is trimmed. A blank id, a disposed component or a missing binding returns
     * silently without an error event.
     */
    @JSMethod(uiThread = false)
    open fun selectMultiCodeCandidate(candidateId: String) {
        val normalizedCandidateId = candidateId.trim()
        if (normalizedCandidateId.isEmpty() || componentDisposed || nativeHost == null || registeredScannerId.isEmpty()) {
            return
        }
        ScanCaptureNative.selectMultiCodeCandidate(registeredScannerId, normalizedCandidateId)
    }

    @JSMethod(uiThread = false)
    open fun resumeMultiCodeSelection() {
        if (componentDisposed || nativeHost == null || registeredScannerId.isEmpty()) {
            return
        }
        ScanCaptureNative.resumeMultiCodeSelection(registeredScannerId)
    }

    /**
     * Adapts registry calls to the *WithOptions methods. For torch, zoom and formats, null options
     * are ignored. For the other actions, null options run the action without any callbacks.
     */
    open fun createComponentBridge(): ScanEmbeddedComponentBridge {
        val component = this
        return ScanEmbeddedComponentBridge(
            fun(options: ScanActionOptions?) { component.startWithOptions(options) },
            fun(options: ScanActionOptions?) { component.stopWithOptions(options) },
            fun(options: ScanActionOptions?) { component.pauseWithOptions(options) },
            fun(options: ScanActionOptions?) { component.resumeWithOptions(options) },
            fun(options: SetTorchEnabledOptions?) { options?.let { component.setTorchWithOptions(it) } },
            fun(options: SetZoomRatioOptions?) { options?.let { component.setZoomWithOptions(it) } },
            fun(options: SetScanFormatsOptions?) { options?.let { component.setFormatsWithOptions(it) } },
            fun(x: Number, y: Number) { component.focusAt(x, y) },
            fun(): ScanEmbeddedState = component.getState(),
            fun(candidateId: String) { component.selectMultiCodeCandidate(candidateId) },
            fun() { component.resumeMultiCodeSelection() },
            fun(options: ScanActionOptions?) { component.destroyWithOptions(options) }
        )
    }

    /**
     * An empty id or a missing bridge emits one error. A refused registration emits another. Only
     * a successful registration records the id.
     */
    open fun bindRegistry(scannerId: String): Boolean {
        if (scannerId.isEmpty() || componentBridge == null) {
            emitComponentError(9010009, _uO("field" to "scannerId", "value" to scannerId))
            return false
        }
        if (!registerEmbeddedScanComponent(scannerId, componentBridge!!)) {
            emitComponentError(9010011, _uO("scannerId" to scannerId))
            return false
        }
        registeredScannerId = scannerId
        return true
    }

    /**
     * Compares against the bound id rather than oldValue. Example: when unbound, setting an empty
     * id matches the empty registeredScannerId and does nothing.
     */
    open fun rebindScannerId(newValue: String, oldValue: String) {
        if (componentDisposed || newValue == registeredScannerId) {
            return
        }
        // Restart under the new id if the session was open or would auto-start
        val shouldRestart = nativeOpened || autoStart
        // This bumps the generation, so late callbacks from the old session are dropped.
        releaseNativeSession(registeredScannerId)
        // A start still pending under the old id is abandoned, so start() below is not refused.
        if (currentStatus == "starting") {
            updateStatus("stopped")
        }
        // The old binding is removed before the new id is tried, so a failed bind leaves the
        // component unbound rather than on the old id.
        val activeBridge = componentBridge
        if (activeBridge != null && registeredScannerId.isNotEmpty()) {
            unregisterEmbeddedScanComponent(registeredScannerId, activeBridge)
        }
        registeredScannerId = ""
        // The restart happens only if the new bind succeeds.
        if (bindRegistry(newValue) && shouldRestart) {
            start()
        }
    }

    /**
     * Each prop setter below stores the value, then dispatches it to the matching watcher
     * registered in $init.
     */
    @WXComponentProp(name = "scannerId")
    open fun componentSetScannerId(value: String): Unit {
        scannerId = value
        `$componentWatchDispatch`("scannerId", value)
    }

    @WXComponentProp(name = "formats")
    open fun componentSetFormats(value: UTSArray<Any>): Unit {
        formats = value
        `$componentWatchDispatch`("formats", value)
    }

    @WXComponentProp(name = "minBarcodeLength")
    open fun componentSetMinBarcodeLength(value: Number): Unit {
        minBarcodeLength = value
        `$componentWatchDispatch`("minBarcodeLength", value)
    }

    @WXComponentProp(name = "returnAllResults")
    open fun componentSetReturnAllResults(value: Boolean): Unit {
        returnAllResults = value
        `$componentWatchDispatch`("returnAllResults", value)
    }

    @WXComponentProp(name = "enableMultiCodeSelection")
    open fun componentSetEnableMultiCodeSelection(value: Boolean): Unit {
        enableMultiCodeSelection = value
        `$componentWatchDispatch`("enableMultiCodeSelection", value)
    }

    @WXComponentProp(name = "captureOnSuccess")
    open fun componentSetCaptureOnSuccess(value: Boolean): Unit {
        captureOnSuccess = value
        `$componentWatchDispatch`("captureOnSuccess", value)
    }

    @WXComponentProp(name = "multiCodeSelectionRenderMode")
    open fun componentSetMultiCodeSelectionRenderMode(value: String): Unit {
        multiCodeSelectionRenderMode = value
        `$componentWatchDispatch`("multiCodeSelectionRenderMode", value)
    }

    @WXComponentProp(name = "multiCodeDetectionWaitMs")
    open fun componentSetMultiCodeDetectionWaitMs(value: Number): Unit {
        multiCodeDetectionWaitMs = value
        `$componentWatchDispatch`("multiCodeDetectionWaitMs", value)
    }

    @WXComponentProp(name = "multiCodeMarkerStyle")
    open fun componentSetMultiCodeMarkerStyle(value: Any): Unit {
        multiCodeMarkerStyle = value
        `$componentWatchDispatch`("multiCodeMarkerStyle", value)
    }

    @WXComponentProp(name = "continuous")
    open fun componentSetContinuous(value: Boolean): Unit {
        continuous = value
        `$componentWatchDispatch`("continuous", value)
    }

    @WXComponentProp(name = "continuousIntervalMs")
    open fun componentSetContinuousIntervalMs(value: Number): Unit {
        continuousIntervalMs = value
        `$componentWatchDispatch`("continuousIntervalMs", value)
    }

    @WXComponentProp(name = "autoStart")
    open fun componentSetAutoStart(value: Boolean): Unit {
        autoStart = value
        `$componentWatchDispatch`("autoStart", value)
    }

    @WXComponentProp(name = "zoomRatio")
    open fun componentSetZoomRatio(value: Number): Unit {
        zoomRatio = value
        `$componentWatchDispatch`("zoomRatio", value)
    }

    @WXComponentProp(name = "autoZoom")
    open fun componentSetAutoZoom(value: Boolean): Unit {
        autoZoom = value
        `$componentWatchDispatch`("autoZoom", value)
    }

    @WXComponentProp(name = "torchEnabled")
    open fun componentSetTorchEnabled(value: Boolean): Unit {
        torchEnabled = value
        `$componentWatchDispatch`("torchEnabled", value)
    }

    @WXComponentProp(name = "nearFocusLock")
    open fun componentSetNearFocusLock(value: Boolean): Unit {
        nearFocusLock = value
        `$componentWatchDispatch`("nearFocusLock", value)
    }

    @WXComponentProp(name = "beepOnScan")
    open fun componentSetBeepOnScan(value: Boolean): Unit {
        beepOnScan = value
        `$componentWatchDispatch`("beepOnScan", value)
    }

    @WXComponentProp(name = "vibrateOnScan")
    open fun componentSetVibrateOnScan(value: Boolean): Unit {
        vibrateOnScan = value
        `$componentWatchDispatch`("vibrateOnScan", value)
    }

    /**
     * Returns null when stringify gives null, an empty string or the literal "null". A stringify
     * failure emits an error and returns null, so the open goes ahead without a marker style.
     */
    open fun resolveEmbeddedMultiCodeMarkerStyleJson(): String? {
        return try {
            val json = JSON.stringify(multiCodeMarkerStyle)
            if (json.isNullOrEmpty() || json == "null") {
                null
            } else {
                json
            }
        } catch (error: Throwable) {
            emitComponentError(9010009, _uO(
                "field" to "multiCodeMarkerStyle"
            ))
            null
        }
    }

    /**
     * Continuous mode switches selection off even when enableMultiCodeSelection is true.
     * openNativeSession still passes the raw flag, but resolves the render mode, wait and style
     * only when this returns true.
     */
    open fun isEmbeddedMultiCodeSelectionActive(): Boolean {
        return enableMultiCodeSelection && !continuous
    }

    /**
     * With selection inactive, overlay option changes wait until the next start.
     */
    open fun restartForMultiCodeConfigurationChange() {
        if (!isEmbeddedMultiCodeSelectionActive()) {
            return
        }
        restartForConfigurationChange()
    }
    
    /**
     * The value is trimmed first, so " custom " becomes "custom". Any other value emits an error
     * and falls back to "native".
     */
    open fun resolveEmbeddedMultiCodeSelectionRenderMode(): String {
        val normalized = multiCodeSelectionRenderMode.trim()
        return when (normalized) {
            "native" -> "native"
            "custom" -> "custom"
            else -> {
                emitComponentError(9010009, _uO(
                    "field" to "multiCodeSelectionRenderMode",
                    "value" to normalized
                ))
                "native"
            }
        }
    }

    /**
     * Example: 100 gives an error and returns 200, 3000 gives an error and returns 1500, and 800
     * returns 800 with no error. NaN or infinity gives an error and returns 500.
     */
    open fun resolveEmbeddedMultiCodeDetectionWaitMs(): Number {
        val value = multiCodeDetectionWaitMs
        if (!UTSNumber.isFinite(value)) {
            emitComponentError(9010009, _uO(
                "field" to "multiCodeDetectionWaitMs",
                "value" to value
            ))
            return 500
        }
        if (value < 200 || value > 1500) {
            emitComponentError(9010009, _uO(
                "field" to "multiCodeDetectionWaitMs",
                "value" to value
            ))
        }
        return io.dcloud.uts.Math.max(200, io.dcloud.uts.Math.min(1500, value))
    }

    /**
     * An opened session, paused or running, is stopped and started again, so a paused session ends
     * up running. A stopped session is started only if autoStart is set. While starting, nothing
     * happens; a start still waiting for permission reads the props when it opens.
     */
    open fun restartForConfigurationChange() {
        if (componentDisposed || nativeHost == null || registeredScannerId.isEmpty()) {
            return
        }
        if (nativeOpened) {
            stop()
            start()
            return
        }
        if (autoStart && currentStatus == "stopped") {
            start()
        }
    }

    @JSMethod(uiThread = false)
    open fun getState(): ScanEmbeddedState {
        return ScanEmbeddedState(
            if (registeredScannerId.isNotEmpty()) registeredScannerId else scannerId,
            "app-android",
            currentStatus,
            currentTorchEnabled,
            currentZoomRatio,
            normalizedFormats(),
            continuous,
            "lizhao-scan-pro/android-embedded@1.0.73"
        )
    }

    /**
     * After disposal only "destroyed" is accepted. currentStatus changes at once, even if the
     * queued statechange event is later dropped as stale.
     */
    open fun updateStatus(status: String, details: Any? = null, generation: Number = -1) {
        if (componentDisposed && status != "destroyed") {
            return
        }
        currentStatus = status
        emitOnUiThread("statechange", ScanEmbeddedEvent(
            if (registeredScannerId.isNotEmpty()) registeredScannerId else scannerId,
            Date.now(),
            getState(),
            details
        ), status == "destroyed", generation)
    }

    /**
     * Always returns the error so callers can hand it to completeAction, even when disposal means
     * no event is emitted.
     */
    open fun emitComponentError(code: Number, details: Any? = null, generation: Number = -1): ScanFailImpl {
        val error = ScanFailImpl(code, details)
        if (!componentDisposed) {
            emitOnUiThread("error", error, false, generation)
        }
        return error
    }

    /**
     * With null options nothing is invoked. On success, success and then complete receive a result
     * holding the bound id, the action and a state snapshot. On failure, onError, then fail, then
     * complete receive the same error. All callbacks run synchronously on the calling thread.
     */
    open fun completeAction(options: ScanActionOptions?, action: String, error: ScanFailImpl? = null) {
        if (options == null) {
            return
        }
        if (error == null) {
            val result = _uO(
                "scannerId" to registeredScannerId,
                "action" to action,
                "state" to getState()
            )
            options.success?.invoke(result)
            options.complete?.invoke(result)
            return
        }
        options.onError?.invoke(error)
        options.fail?.invoke(error)
        options.complete?.invoke(error)
    }

    open fun handleNativeResult(
        value: String,
        format: String,
        rawType: String,
        resultsPayload: String?,
        generation: Number,
        imagePath: String? = null,
        imageWidth: Number = 0,
        imageHeight: Number = 0
    ) {
        // A result from a stale session is discarded, and its image file is deleted so no temp
        // file is left behind.
        if (componentDisposed || !numberEquals(generation, sessionGeneration)) {
            if (imagePath != null) {
                File(imagePath).delete()
            }
            return
        }
        frameIndex += 1
        // With returnAllResults off, the decoded item list may be reduced;
        // decodeEmbeddedScanResultItems decides.
        val results = decodeEmbeddedScanResultItems(value, format, rawType, resultsPayload, returnAllResults)
        val event = ScanFrameResult(registeredScannerId, Date.now(), frameIndex, results)
        if (imagePath == null) {
            // Without an image, the event goes through the usual generation-filtered UI-thread
            // path.
            emitOnUiThread("scan", event, false, generation)
            return
        }
        event.imagePath = "file://" + imagePath
        event.imageWidth = imageWidth
        event.imageHeight = imageHeight
        // Example: an image arrives while the value is 2, then pause raises it to 3 before the
        // runnable runs, so the file is deleted instead of emitted.
        val deliveryGeneration = captureDeliveryGeneration
        // The captured image is deleted whenever it can no longer be delivered
        if (!Handler(Looper.getMainLooper()).post(ScanProUiRunnable {
                if (!componentDisposed && numberEquals(generation, sessionGeneration) && numberEquals(deliveryGeneration, captureDeliveryGeneration)) {
                    try {
                        `$emit`("scan", event)
                    } catch (error: Exception) {
                        console.log("扫码图片事件回调异常：" + error)
                    }
                } else {
                    File(imagePath).delete()
                }
            })) {
            // post returned false, so the runnable will never run; the file is deleted here
            // instead.
            File(imagePath).delete()
        }
    }

    /**
     * Events from a disposed component or a stale session are dropped before any parsing.
     */
    open fun handleNativeEvent(name: String, detailsJson: String?, generation: Number) {
        if (componentDisposed || !numberEquals(generation, sessionGeneration)) {
            return
        }
        // Multi-code changes use their own decoder and return early. A missing payload, or one
        // that does not decode, emits nothing.
        if (name == "multiCodeSelectionChanged") {
            if (detailsJson != null) {
                val event = decodeEmbeddedMultiCodeSelectionEvent(detailsJson)
                if (event != null) {
                    emitOnUiThread("multicodechange", event, false, generation)
                }
            }
            return
        }
        var details: Any? = detailsJson
        // Parsing happens only when the trimmed text looks like a JSON object or array. Example:
        // {"a":1} becomes an object, while plain text such as done stays a string. A parse failure
        // keeps the raw string.
        if (detailsJson != null && detailsJson.isNotEmpty()) {
            val trimmed = detailsJson.trim()
            if ((trimmed.startsWith("{") && trimmed.endsWith("}")) ||
                (trimmed.startsWith("[") && trimmed.endsWith("]"))
            ) {
                try {
                    details = JSON.parse(trimmed)
                } catch (error: Throwable) {
                    details = detailsJson
                }
            }
        }
        when (name) {
            "cameraReady" -> {
                // Repeated cameraReady events in one session update the state every time. The
                // ready event fires only on the first, because readyGeneration then matches.
                nativeOpened = true
                updateStatus("running", details, generation)
                if (!numberEquals(readyGeneration, generation)) {
                    readyGeneration = generation
                    emitOnUiThread("ready", getState(), false, generation)
                }
            }
            "paused" -> updateStatus("paused", details, generation)
            "resumed" -> updateStatus("running", details, generation)
            "stopped", "closed" -> {
                // Clearing the flag makes a later resume or restart open a fresh session.
                nativeOpened = false
                updateStatus("stopped", details, generation)
            }
            "focusTapped" -> emitOnUiThread("focus", ScanEmbeddedEvent(registeredScannerId, Date.now(), getState(), details), false, generation)
        }
    }

    /**
     * Callers reach this only after the camera permission has been granted. Every callback
     * captures the generation passed in, so callbacks from a replaced session are ignored.
     * Requires nativeHost, which the !! dereferences.
     */
    open fun openNativeSession(options: ScanActionOptions?, generation: Number) {
        var openError: ScanFailImpl? = null
        val multiCodeOverlayEnabled = isEmbeddedMultiCodeSelectionActive()
        // Overlay settings are resolved, and may emit validation errors, only when selection is
        // active. Otherwise fixed defaults are passed.
        val multiCodeRenderMode = if (multiCodeOverlayEnabled)
            resolveEmbeddedMultiCodeSelectionRenderMode()
        else
            "native"
        val multiCodeWaitMs = if (multiCodeOverlayEnabled)
            resolveEmbeddedMultiCodeDetectionWaitMs()
        else
            500
        val multiCodeMarkerStyleJson = if (multiCodeOverlayEnabled)
            resolveEmbeddedMultiCodeMarkerStyleJson()
        else
            null
        val opened = ScanCaptureNative.openEmbedded(
            nativeHost!!,
            registeredScannerId,
            normalizedFormats().join(","),
            continuous,
            continuousIntervalMs,
            minBarcodeLength,
            beepOnScan,
            vibrateOnScan,
            currentTorchEnabled,
            currentZoomRatio,
            nearFocusLock,
            returnAllResults,
            enableMultiCodeSelection,
            multiCodeMarkerStyleJson,
            multiCodeRenderMode,
            multiCodeWaitMs,
            fun(value, format, rawType, payload) {
                handleNativeResult(value, format, rawType, payload, generation)
            },
            fun(message) {
                // A stale or disposed session's error is dropped before any state changes.
                if (componentDisposed || !numberEquals(generation, sessionGeneration)) {
                    return
                }
                nativeOpened = false
                // The native message starts with the error code it maps to
                val errorCode: Number = when {
                    message.startsWith("9010013:") -> 9010013
                    message.startsWith("9010009:") -> 9010009
                    else -> 9010004
                }
                // Stored so that, if openEmbedded then returns false, this error is reused and no
                // second error is emitted.
                openError = emitComponentError(errorCode, _uO("message" to message), generation)
                updateStatus("stopped", _uO("message" to message), generation)
            },
            fun(name, details) {
                handleNativeEvent(name, details, generation)
            },
            captureOnSuccess,
            fun(value, format, rawType, payload, imagePath, imageWidth, imageHeight) {
                handleNativeResult(
                    value,
                    format,
                    rawType,
                    payload,
                    generation,
                    imagePath,
                    imageWidth,
                    imageHeight
                )
            }
        )
        if (opened) {
            // Auto zoom is applied per scanner id, so it is set only on a successful open.
            ScanCaptureNative.setAutoZoom(registeredScannerId, autoZoom)
        }
        if (!opened) {
            val error = openError ?: emitComponentError(
                9010012,
                _uO("scannerId" to registeredScannerId),
                generation
            )
            updateStatus("stopped", null, generation)
            completeAction(options, "start", error)
            return
        }
        // Status stays "starting" until cameraReady reports running. Success is reported to the
        // caller as soon as the open call returns true.
        nativeOpened = true
        completeAction(options, "start")
    }

    open fun startWithOptions(options: ScanActionOptions?) {
        // Without a host or a binding, the start fails at once with no generation bump and no
        // status change.
        if (componentDisposed || nativeHost == null || registeredScannerId.isEmpty()) {
            completeAction(options, "start", emitComponentError(9010012, _uO(
                "scannerId" to scannerId
            )))
            return
        }
        // Starting and running sessions report success without opening again. A paused session
        // passes this check and is opened again.
        if (currentStatus == "starting" || nativeOpened && currentStatus == "running") {
            completeAction(options, "start")
            return
        }
        // Checks the raw flags, so the combination is refused even in continuous mode, where
        // selection would be inactive.
        if (captureOnSuccess && enableMultiCodeSelection) {
            completeAction(options, "start", emitComponentError(9010009, _uO(
                "message" to "抓图不能与多码选择同时开启"
            )))
            return
        }
        // Validates currentZoomRatio, which may come from setZoomRatio, rather than the zoomRatio
        // prop.
        if (currentZoomRatio <= 0 || minBarcodeLength < 0 || continuousIntervalMs < 0) {
            completeAction(options, "start", emitComponentError(9010009, _uO(
                "scannerId" to registeredScannerId
            )))
            return
        }
        // The new generation is taken before the asynchronous permission request, so a stop or
        // restart during the prompt makes the answer stale. Resetting readyGeneration lets ready
        // fire for the new session.
        sessionGeneration += 1
        val generation = sessionGeneration
        readyGeneration = -1
        updateStatus("starting", null, generation)
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            val error = emitComponentError(9010010, _uO(
                "message" to "activity unavailable"
            ), generation)
            updateStatus("stopped", null, generation)
            completeAction(options, "start", error)
            return
        }
        val permissions = _uA("android.permission.CAMERA")
        // With the permission already granted, the session opens synchronously on this thread.
        if (UTSAndroid.checkSystemPermissionGranted(activity, permissions)) {
            openNativeSession(options, generation)
            return
        }
        val component = this
        UTSAndroid.requestSystemPermission(
            activity,
            permissions,
            fun(allRight, grantedList) {
                // A disposal or a newer session during the prompt drops the answer silently, with
                // no callbacks and no events.
                if (component.componentDisposed || !numberEquals(generation, component.sessionGeneration)) {
                    return
                }
                if (allRight) {
                    component.openNativeSession(options, generation)
                    return
                }
                val error = component.emitComponentError(9010002, _uO(
                    "message" to "camera permission unavailable"
                ), generation)
                component.updateStatus("stopped", null, generation)
                component.completeAction(options, "start", error)
            },
            fun(neverAsk, deniedList) {
                if (component.componentDisposed || !numberEquals(generation, component.sessionGeneration)) {
                    return
                }
                val error = component.emitComponentError(9010002, _uO(
                    "message" to if (neverAsk) "camera permission unavailable permanently" else "camera permission unavailable"
                ), generation)
                component.updateStatus("stopped", null, generation)
                component.completeAction(options, "start", error)
            }
        )
    }

    @JSMethod(uiThread = false)
    open fun start() {
        startWithOptions(null)
    }

    /**
     * The generation is bumped before the native stop, so events from the stopping session,
     * including its own stopped event, are dropped. The status is reported directly instead. This
     * always succeeds, even when nothing was open.
     */
    open fun stopWithOptions(options: ScanActionOptions?) {
        sessionGeneration += 1
        val generation = sessionGeneration
        if (registeredScannerId.isNotEmpty()) {
            ScanCaptureNative.stop(registeredScannerId)
        }
        nativeOpened = false
        updateStatus("stopped", null, generation)
        completeAction(options, "stop")
    }

    @JSMethod(uiThread = false)
    open fun stop() {
        stopWithOptions(null)
    }

    open fun pauseWithOptions(options: ScanActionOptions?) {
        // Invalidates captured images still waiting for delivery
        if (captureOnSuccess) {
            captureDeliveryGeneration += 1
        }
        // Pausing a session that is not opened is an error rather than a no-op.
        if (!nativeOpened) {
            completeAction(options, "pause", emitComponentError(9010012, _uO(
                "scannerId" to registeredScannerId
            )))
            return
        }
        ScanCaptureNative.pause(registeredScannerId)
        updateStatus("paused")
        completeAction(options, "pause")
    }

    @JSMethod(uiThread = false)
    open fun pause() {
        pauseWithOptions(null)
    }

    /**
     * Without an opened session this becomes a full start, and the callbacks report the action as
     * "start", not "resume".
     */
    open fun resumeWithOptions(options: ScanActionOptions?) {
        if (captureOnSuccess) {
            captureDeliveryGeneration += 1
        }
        if (!nativeOpened) {
            startWithOptions(options)
            return
        }
        ScanCaptureNative.resume(registeredScannerId)
        updateStatus("running")
        completeAction(options, "resume")
    }

    @JSMethod(uiThread = false)
    open fun resume() {
        resumeWithOptions(null)
    }

    /**
     * No validation. The state is recorded even when unbound and is used by the next open.
     */
    open fun setTorchWithOptions(options: SetTorchEnabledOptions) {
        applyTorchEnabled(options.enabled)
        completeAction(options, "setTorchEnabled")
    }

    @JSMethod(uiThread = false)
    open fun applyTorchEnabled(enabled: Boolean) {
        currentTorchEnabled = enabled
        if (registeredScannerId.isNotEmpty()) {
            ScanCaptureNative.setTorchEnabled(registeredScannerId, enabled)
        }
    }

    open fun setZoomWithOptions(options: SetZoomRatioOptions) {
        // Checked here too so that the options callbacks get the error; applyZoomRatio would emit
        // it but report nothing to them.
        if (options.zoomRatio <= 0) {
            val error = emitComponentError(9010009, _uO(
                "field" to "zoomRatio",
                "value" to options.zoomRatio
            ))
            completeAction(options, "setZoomRatio", error)
            return
        }
        applyZoomRatio(options.zoomRatio)
        completeAction(options, "setZoomRatio")
    }

    @JSMethod(uiThread = false)
    open fun applyZoomRatio(zoomRatio: Number) {
        if (zoomRatio <= 0) {
            emitComponentError(9010009, _uO(
                "field" to "zoomRatio",
                "value" to zoomRatio
            ))
            return
        }
        currentZoomRatio = zoomRatio
        if (registeredScannerId.isNotEmpty()) {
            ScanCaptureNative.setZoomRatio(registeredScannerId, zoomRatio)
        }
    }

    /**
     * An empty list fails, and the options callbacks get the error.
     */
    open fun setFormatsWithOptions(options: SetScanFormatsOptions) {
        if (options.formats.size == 0) {
            val error = emitComponentError(9010009, _uO(
                "field" to "formats"
            ))
            completeAction(options, "setScanFormats", error)
            return
        }
        setScanFormats(options.formats)
        completeAction(options, "setScanFormats")
    }

    @JSMethod(uiThread = false)
    open fun setScanFormats(formats: UTSArray<String>) {
        if (captureOnSuccess) {
            captureDeliveryGeneration += 1
        }
        if (formats.size == 0) {
            emitComponentError(9010009, _uO(
                "field" to "formats"
            ))
            return
        }
        if (registeredScannerId.isNotEmpty()) {
            ScanCaptureNative.setFormats(registeredScannerId, formats.join(","))
        }
    }

    @JSMethod(uiThread = false)
    open fun focusAt(x: Number, y: Number) {
        if (registeredScannerId.isEmpty() || x < 0 || y < 0) {
            emitComponentError(9010009, _uO("x" to x, "y" to y))
            return
        }
        ScanCaptureNative.focusAt(registeredScannerId, x, y)
    }

    /**
     * Bumping the generation makes every outstanding callback of the destroyed session stale.
     * currentStatus is left unchanged.
     */
    open fun releaseNativeSession(scannerId: String) {
        sessionGeneration += 1
        if (scannerId.isNotEmpty()) {
            ScanCaptureNative.destroy(scannerId)
        }
        nativeOpened = false
    }

    /**
     * Completion runs after release. Example: the result's scannerId is "", while its state shows
     * the scannerId prop and status destroyed.
     */
    open fun destroyWithOptions(options: ScanActionOptions?) {
        releaseComponent()
        completeAction(options, "destroy")
    }

    @JSMethod(uiThread = false)
    open fun dispose() {
        releaseComponent()
    }

    /**
     * The bound id is saved before release clears it. The destroyed event is sent before
     * componentDisposed is set. Once host and bridge are dropped, later starts fail their host
     * check, so the component stays inert until NVLoad runs again.
     */
    open fun releaseComponent() {
        if (componentReleased) {
            return
        }
        componentReleased = true
        val activeScannerId = registeredScannerId
        releaseNativeSession(activeScannerId)
        val activeBridge = componentBridge
        if (activeBridge != null && activeScannerId.isNotEmpty()) {
            unregisterEmbeddedScanComponent(activeScannerId, activeBridge)
        }
        registeredScannerId = ""
        currentStatus = "destroyed"
        if (!componentDisposed) {
            updateStatus("destroyed")
        }
        componentDisposed = true
        nativeHost = null
        componentBridge = null
    }
}
