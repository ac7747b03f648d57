package uts.sdk.modules.lizhaoScanPro

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.camera.core.StandInCamera
import androidx.camera.core.TorchState
import host.Calls
import host.Host
import host.Pictures
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerControlTest {
    private val page = Host.openPage()
    private val calls = Calls()

    @After
    fun tearDown() {
        page.pause().stop().destroy()
        System.clearProperty("camera.scene")
    }

    private fun scan(scannerId: String, configure: ScanOptionsJSONObject.() -> Unit = {}) = ScanOptionsJSONObject().apply {
        this.scannerId = scannerId
        onResult = calls.callback("onResult")
        onOverlayEvent = calls.callback("onOverlayEvent")
        onError = calls.callback("onError")
        success = calls.callback("success")
        fail = calls.callback("fail")
        complete = calls.callback("complete")
        configure()
    }

    private fun lastSuccess() = calls.of("success").last() as UTSJSONObject

    private fun startBlank(scannerId: String, configure: ScanOptionsJSONObject.() -> Unit = {}) {
        System.setProperty("camera.scene", Pictures.scene().path)
        Host.grantAll(Manifest.permission.CAMERA)
        startScanByJs(scan(scannerId, configure))
        assertTrue(Host.runUntil { StandInCamera.current != null && scannerStates.get(scannerId)?.running == true })
        Host.idle(100)
    }

    @Test
    fun pauseResumeTorchZoomAndFormatsReachTheCamera() {
        startBlank("controls") { overlayConfig = OverlayConfig(true, "page.html", null, null); continuous = true }
        val camera = StandInCamera.current!!
        pauseScanByJs(scan("controls"))
        assertEquals(true, lastSuccess()["paused"])
        resumeScanByJs(scan("controls"))
        assertEquals(true, lastSuccess()["resumed"])
        setTorchEnabledByJs(SetTorchEnabledOptionsJSONObject().apply { scannerId = "controls"; enabled = true; success = calls.callback("success") })
        assertEquals(TorchState.ON, camera.torchState.value)
        setZoomRatioByJs(SetZoomRatioOptionsJSONObject().apply { scannerId = "controls"; zoomRatio = 2.5; success = calls.callback("success") })
        assertEquals(2.5f, camera.zoomState.value!!.zoomRatio)
        setZoomRatioByJs(SetZoomRatioOptionsJSONObject().apply { scannerId = "controls"; zoomRatio = -2; success = calls.callback("success") })
        assertEquals(1, lastSuccess()["zoomRatio"])
        setScanFormatsByJs(SetScanFormatsOptionsJSONObject().apply { scannerId = "controls"; formats = _uA(); fail = calls.callback("fail") })
        assertEquals(9010005, (calls.of("fail").last() as ScanFail).errCode)
        setScanFormatsByJs(SetScanFormatsOptionsJSONObject().apply { scannerId = "controls"; formats = _uA("qrCode", "ean13"); success = calls.callback("success") })
        assertEquals(_uA("qrCode", "ean13"), lastSuccess()["formats"])
        postOverlayMessageByJs(PostOverlayMessageOptionsJSONObject().apply { scannerId = "controls"; payload = "hi"; success = calls.callback("success") })
        assertEquals(true, lastSuccess()["delivered"])
        Host.idle(100)
        val events = calls.of("onOverlayEvent").map { (it as UTSJSONObject)["type"] }
        assertTrue(events.containsAll(listOf("overlayReady", "cameraReady", "paused", "resumed", "nativeMessage")))
        destroyScannerByJs(scan("controls"))
        assertEquals(true, lastSuccess()["destroyed"])
        assertEquals(null, scannerStates.get("controls"))
    }

    @Test
    fun debugTraceHoldsTheLinesOfADiagnosticSession() {
        clearDebugTraceByJs()
        startBlank("trace") { enableDiagnostics = true }
        stopScanByJs(scan("trace"))
        Host.idle(100)
        val trace = getDebugTraceByJs()
        assertTrue(trace.any { it.contains("会话开始") })
        assertTrue(trace.any { it.contains("会话关闭") })
        clearDebugTraceByIosByJs()
        assertEquals(0, getDebugTraceByJs().size)
        assertEquals(0, getCrashReportsByJs().size)
    }

    private fun registerPicker() {
        val picker = ComponentName("com.example.gallery", "com.example.gallery.Pick")
        shadowOf(page.get().packageManager).addActivityIfNotPresent(picker)
        shadowOf(page.get().packageManager).addIntentFilterForActivity(picker, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    private fun pick(scannerId: String, picture: java.io.File?, configure: ScanOptionsJSONObject.() -> Unit = {}) {
        pickImageAndScanByJs(scan(scannerId, configure))
        val request = shadowOf(page.get()).nextStartedActivityForResult
        val data = picture?.let { Intent().setData(Uri.fromFile(it)) }
        shadowOf(page.get()).receiveResult(request.intent, if (picture != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }

    @Test
    fun pickedPictureIsDecodedAndDelivered() {
        registerPicker()
        pick("album", Pictures.scene(Pictures.qr("from-album")))
        assertTrue(Host.runUntil { calls.of("success").isNotEmpty() })
        val frame = calls.of("onResult").single() as ScanFrameResult
        assertEquals("from-album", frame.results[0].value)
        assertEquals(frame, calls.of("complete").single())
    }

    @Test
    fun albumPickFailuresCarryTheirCodes() {
        pickImageAndScanByJs(scan("none"))
        assertEquals(9010010, (calls.of("fail").last() as ScanFail).errCode)
        registerPicker()
        pick("cancel", null)
        assertEquals(9010008, (calls.of("fail").last() as ScanFail).errCode)
        pick("blank", Pictures.scene())
        assertTrue(Host.runUntil { calls.of("fail").size == 3 })
        assertEquals(9010006, (calls.of("fail").last() as ScanFail).errCode)
        pick("filtered", Pictures.scene(Pictures.qr("not-asked")), { formats = _uA("ean13") })
        assertTrue(Host.runUntil { calls.of("fail").size == 4 })
        assertTrue(calls.of("success").isEmpty() && calls.of("onResult").isEmpty())
    }
}
