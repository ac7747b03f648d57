/*
 * Tests the full-screen scan started by startScanByJs. An overlay is added to the host page's
 * content view while scanning and removed when the session ends, so the content's child count
 * shows whether it is open. Results, errors and other callbacks are recorded by Calls under the
 * names the options helper gives them. scannerStates exposes the per-id running and continuous
 * flags. The tests cover single and continuous delivery, format and length filters, multi-code
 * picking, capture to a file, album picks from overlay buttons, and error codes at start and
 * during a session. They also cover the full-resolution still, focus and zoom paths used when
 * codes can't be read from the frames.
 */
package uts.sdk.modules.lizhaoScanPro

import android.Manifest
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.StandInCamera
import host.Calls
import host.Host
import host.Pictures
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullScreenScanTest {
    private val page = Host.openPage()
    private val calls = Calls()

    @After
    fun tearDown() {
        page.pause().stop().destroy()
        System.clearProperty("camera.scene")
    }

    /**
     * Wires all five callbacks under their own names, then runs configure last so a test can add
     * or override options.
     */
    private fun options(scannerId: String, configure: ScanOptionsJSONObject.() -> Unit = {}) = ScanOptionsJSONObject().apply {
        this.scannerId = scannerId
        onResult = calls.callback("onResult")
        onError = calls.callback("onError")
        fail = calls.callback("fail")
        complete = calls.callback("complete")
        success = calls.callback("success")
        configure()
    }

    @Test
    fun singleShotDeliversTheCodeAndCloses() {
        // No permission is granted here, so the start waits for the permission answer given below.
        System.setProperty("camera.scene", Pictures.scene(Pictures.qr("hello-scan")).path)
        startScanByJs(options("single"))
        assertTrue(Host.answerPermissions(page.get(), true))
        assertTrue(Host.runUntil { calls.of("onResult").isNotEmpty() })
        val frame = calls.of("onResult").first() as ScanFrameResult
        assertEquals("single", frame.scannerId)
        assertEquals("hello-scan", frame.results[0].value)
        assertEquals("qrCode", frame.results[0].format)
        // No second result arrives within 200 ms, because a single-shot session stops at its first
        // code.
        Host.idle(200)
        assertEquals(1, calls.of("onResult").size)
        assertEquals(false, scannerStates.get("single")!!.running)
        // Only the page's own view remains in the content, so the overlay is gone.
        assertEquals(1, content().childCount)
    }

    private fun content(): ViewGroup = page.get().findViewById<ViewGroup>(android.R.id.content)!!

    private fun start(scene: java.io.File, options: ScanOptionsJSONObject) {
        System.setProperty("camera.scene", scene.path)
        // Granting the camera up front lets the scan start without a permission prompt.
        Host.grantAll(Manifest.permission.CAMERA)
        startScanByJs(options)
    }

    private fun frames() = calls.of("onResult").map { it as ScanFrameResult }

    @Test
    fun continuousScanningStaysOpenAndReportsACodeOnceWhileInView() {
        start(Pictures.scene(Pictures.qr("again")), options("cont") { continuous = true })
        assertTrue(Host.runUntil { frames().isNotEmpty() })
        // The same code stays in view for 600 ms but is reported only once. Two content children
        // mean the overlay is still shown.
        Host.idle(600)
        assertEquals(1, frames().size)
        assertEquals(true, scannerStates.get("cont")!!.running)
        assertEquals(2, content().childCount)
        stopScanByJs(options("cont"))
        // stopScanByJs reports stopped true in its success payload, and the overlay is removed
        // shortly after.
        assertEquals(true, (calls.of("success").last() as io.dcloud.uts.UTSJSONObject)["stopped"])
        Host.idle(100)
        assertEquals(1, content().childCount)
    }

    @Test
    fun formatsAndLengthFilterChooseWhichCodeIsDelivered() {
        // The QR code is filtered out by format. The Code 128 value has 8 characters, which passes
        // the minimum of 6.
        val scene = Pictures.scene(Pictures.qr("qr-code", x = 40, y = 40, size = 260), Pictures.code128("12345678", x = 380, y = 420, width = 540, height = 160))
        start(scene, options("formats") { formats = _uA("code128"); minBarcodeLength = 6 })
        assertTrue(Host.runUntil { frames().isNotEmpty() })
        assertEquals("12345678", frames()[0].results[0].value)
        assertEquals("code128", frames()[0].results[0].format)
    }

    @Test
    fun returnAllResultsDeliversEveryCodeInTheFrame() {
        val scene = Pictures.scene(Pictures.qr("left", x = 60, y = 200, size = 280), Pictures.qr("right", x = 600, y = 200, size = 280))
        // returnAllResults puts both codes into one frame.
        start(scene, options("all") { returnAllResults = true })
        assertTrue(Host.runUntil { frames().isNotEmpty() })
        assertEquals(setOf("left", "right"), frames()[0].results.map { it.value }.toSet())
    }

    @Test
    fun multiCodeSelectionDeliversTheTappedMarker() {
        val scene = Pictures.scene(Pictures.qr("pick-left", x = 60, y = 200, size = 280), Pictures.qr("pick-right", x = 600, y = 200, size = 280))
        start(scene, options("multi") { enableMultiCodeSelection = true })
        // Markers are TextViews two levels inside the overlay, which is the content's second
        // child. None are found while the overlay is absent.
        fun markers(): List<TextView> {
            val overlay = content().getChildAt(1) as? ViewGroup ?: return emptyList()
            return (0 until overlay.childCount).mapNotNull { overlay.getChildAt(it) as? ViewGroup }
                .flatMap { layer -> (0 until layer.childCount).map { layer.getChildAt(it) } }.filterIsInstance<TextView>()
        }
        assertTrue(Host.runUntil { markers().size == 2 })
        // With two codes and selection enabled, nothing is delivered until a marker is clicked.
        // Each marker's contentDescription is its code's value.
        assertTrue(frames().isEmpty())
        markers().first { it.contentDescription == "pick-right" }.performClick()
        assertTrue(Host.runUntil { frames().isNotEmpty() })
        assertEquals("pick-right", frames()[0].results[0].value)
    }

    @Test
    fun captureOnSuccessHandsOverTheSavedPicture() {
        start(Pictures.scene(Pictures.qr("snap")), options("capture") { captureOnSuccess = true })
        assertTrue(Host.runUntil { frames().isNotEmpty() })
        val frame = frames()[0]
        assertEquals("snap", frame.results[0].value)
        // imagePath is a file URI to a non-empty saved picture, and its 960x720 size is reported
        // alongside it.
        assertTrue(java.io.File(frame.imagePath!!.removePrefix("file://")).length() > 0)
        assertEquals(960, frame.imageWidth)
        assertEquals(720, frame.imageHeight)
    }

    @Test
    fun sessionFailuresReachOnErrorWithTheirCodesAndEndTheScan() {
        // A scene file that does not exist makes the camera fail to open. onError gets 9010004 and
        // the overlay closes.
        start(java.io.File("/nonexistent/scene.png"), options("no-camera"))
        assertTrue(Host.runUntil { calls.of("onError").isNotEmpty() })
        assertEquals(9010004, (calls.of("onError").last() as ScanFail).errCode)
        assertTrue(Host.runUntil { content().childCount == 1 })
        // The cache is not a directory, so the captured picture can't be saved.
        page.get().cacheDir.apply { deleteRecursively(); writeText("") }
        // The code is read but the picture can't be saved, so onError gets 9010013 and no result
        // is delivered.
        start(Pictures.scene(Pictures.qr("unsaved")), options("unsaved") { captureOnSuccess = true })
        assertTrue(Host.runUntil { calls.of("onError").size == 2 })
        assertEquals(9010013, (calls.of("onError").last() as ScanFail).errCode)
        assertTrue(frames().isEmpty())
        assertTrue(Host.runUntil { content().childCount == 1 })
    }

    @Test
    fun startFailuresReachFailWithTheirCodes() {
        // Capture and multi-code selection together are refused at start with 9010009, through
        // fail.
        startScanByJs(options("both") { captureOnSuccess = true; enableMultiCodeSelection = true })
        assertEquals(9010009, (calls.of("fail").last() as ScanFail).errCode)
        // Without a granted permission, the start waits for an answer. Stopping it then reports
        // pendingPermission true and stopped false.
        startScanByJs(options("denied"))
        stopScanByJs(options("denied"))
        val pending = calls.of("success").last() as io.dcloud.uts.UTSJSONObject
        assertEquals(false, pending["stopped"])
        assertEquals(true, pending["pendingPermission"])
        // Denying afterwards still fails the pending start with 9010002, calling onError, fail and
        // complete in that order.
        assertTrue(Host.answerPermissions(page.get(), false))
        assertEquals(9010002, (calls.of("fail").last() as ScanFail).errCode)
        assertEquals(listOf("onError", "fail", "complete"), calls.names().takeLast(3))
        io.dcloud.uts.UTSAndroid.setUniActivity(null)
        // With no activity to host the overlay, the start fails at once with 9010010.
        startScanByJs(options("no-activity"))
        assertEquals(9010010, (calls.of("fail").last() as ScanFail).errCode)
    }

    private fun button(label: String): android.view.View {
        fun find(view: android.view.View): android.view.View? = when {
            // Button labels are TextViews, and the clickable button is the label's grandparent.
            view is TextView && view.text == label -> view.parent.parent as android.view.View
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(content())!!
    }

    @Test
    fun overlayButtonsPickFromTheAlbumAndToggleContinuous() {
        val picker = android.content.ComponentName("com.example.gallery", "com.example.gallery.Pick")
        // Registers an activity for ACTION_CHOOSER with the default category, so a chooser intent
        // has somewhere to resolve.
        org.robolectric.Shadows.shadowOf(page.get().packageManager).addActivityIfNotPresent(picker)
        org.robolectric.Shadows.shadowOf(page.get().packageManager).addIntentFilterForActivity(picker,
            android.content.IntentFilter(android.content.Intent.ACTION_CHOOSER).apply { addCategory(android.content.Intent.CATEGORY_DEFAULT) })
        start(Pictures.scene(), options("buttons") {
            enableAlbum = true; showContinuousToggle = true; onOverlayEvent = calls.callback("onOverlayEvent")
            overlayConfig = OverlayConfig(true, null, null, null)
        })
        assertTrue(Host.runUntil { content().childCount == 2 })
        // The toggle's label changes after each click, so the second click finds it under its new
        // text. The first click sends a continuousChanged overlay event with continuous true.
        button("连续扫码：关").performClick()
        val toggled = calls.of("onOverlayEvent").map { it as io.dcloud.uts.UTSJSONObject }.last { it["type"] == "continuousChanged" }
        assertEquals(true, (toggled["payload"] as io.dcloud.uts.UTSJSONObject)["continuous"])
        button("连续扫码：开").performClick()
        // Clicking again turns continuous off in scannerStates.
        assertEquals(false, scannerStates.get("buttons")!!.continuous)
        // The album button starts a request for a result. Answering it with a picture's file URI
        // delivers that picture's code and closes the overlay.
        button("相册").performClick()
        val request = org.robolectric.Shadows.shadowOf(page.get()).nextStartedActivityForResult
        org.robolectric.Shadows.shadowOf(page.get()).receiveResult(request.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(Pictures.scene(Pictures.qr("picked")))))
        assertTrue(Host.runUntil { frames().isNotEmpty() })
        assertEquals("picked", frames()[0].results[0].value)
        assertTrue(Host.runUntil { content().childCount == 1 })
    }

    @Test
    fun aCodeTooSmallForTheFramesIsReadFromAFullResolutionStill() {
        // A 60-pixel QR code in a 3200x2400 scene. The 15-second limit leaves room for the slower
        // full-resolution path.
        val scene = Pictures.scene(Pictures.qr("tiny", x = 1570, y = 1170, size = 60), width = 3200, height = 2400)
        start(scene, options("still") { enableDiagnostics = true })
        assertTrue(Host.runUntil(15_000) { frames().isNotEmpty() })
        assertEquals("tiny", frames()[0].results[0].value)
        // Diagnostics must be on for getDebugTraceByJs to hold the entry marking delivery from the
        // full-resolution still.
        assertTrue(getDebugTraceByJs().any { it.contains("回调交付") && it.contains("高分辨率") })
    }

    @Test
    fun aLoneCodeWaitsWhileACodeThatCantBeReadIsInViewAndThatPlaceIsReadFromAStill() {
        // The damaged code is detected but never read, and it holds back delivery of the readable
        // one.
        val scene = Pictures.scene(Pictures.qr("near", x = 250, y = 260, size = 200), Pictures.qr("smudged", x = 500, y = 260, size = 200, damaged = true))
        start(scene, options("potential") { enableMultiCodeSelection = true; enableDiagnostics = true })
        val startedAt = SystemClock.elapsedRealtime()
        // Kept from the first moment a camera exists, so its focus requests can be checked after
        // the result.
        var camera: StandInCamera? = null
        assertTrue(Host.runUntil(20_000) { camera = camera ?: StandInCamera.current; frames().isNotEmpty() })
        // Past the 500 ms wait: the lone code is held for the potential one.
        assertTrue(SystemClock.elapsedRealtime() - startedAt >= 3_500)
        assertEquals("near", frames()[0].results[0].value)
        // Focus requests use normalized x. At least one past 0.5 is expected, toward the damaged
        // code on the right.
        assertTrue(camera!!.focusRequests.any { it.x > 0.5f })
        assertTrue(getDebugTraceByJs().any { it.contains("局部二维码") && it.contains("高分辨率识别=0") })
    }

    @Test
    fun autoZoomMovesCloserToACodeThatIsSeenButNotRead() {
        // The code is small and damaged, so it is seen but not decoded. autoZoom should raise the
        // camera's zoom above 1.05.
        start(Pictures.scene(Pictures.qr("far", x = 430, y = 310, size = 110, damaged = true)), options("zoom") { autoZoom = true })
        assertTrue(Host.runUntil { (StandInCamera.current?.zoomState?.value?.zoomRatio ?: 1f) > 1.05f })
    }
}
