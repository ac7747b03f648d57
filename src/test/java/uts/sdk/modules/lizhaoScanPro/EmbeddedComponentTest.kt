/*
 * Exercises the embedded scanner component under Robolectric. The component is mounted into a host
 * page's content view at 600x800, its events are captured by name, and module functions addressed
 * by scannerId are checked to reach the same component. It is built once per test with null
 * arguments and configured through setProp before mount. tearDown unmounts it, then closes the
 * page and clears the camera.scene property.
 */
package uts.sdk.modules.lizhaoScanPro

import android.Manifest
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.core.StandInCamera
import androidx.camera.core.TorchState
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
class EmbeddedComponentTest {
    private val page = Host.openPage()
    /**
     * Synchronized because events may be added off the test thread. Reads go through of, which
     * holds the list's lock while iterating, as synchronizedList requires.
     */
    private val events = java.util.Collections.synchronizedList(ArrayList<Pair<String, Any?>>())
    private val component = LizhaoScanProComponent(null, null, null)

    @After
    fun tearDown() {
        component.unmount()
        page.pause().stop().destroy()
        System.clearProperty("camera.scene")
    }

    private fun mount(scannerId: String, scene: java.io.File, props: Map<String, Any?> = emptyMap()) {
        System.setProperty("camera.scene", scene.path)
        Host.grantAll(Manifest.permission.CAMERA)
        // All props are applied before mount, so the component starts with them.
        component.eventListener = { name, payload -> events.add(name to payload) }
        component.setProp("scannerId", scannerId)
        props.forEach { (name, value) -> component.setProp(name, value) }
        val view = component.mount(page.get())
        page.get().findViewById<ViewGroup>(android.R.id.content)!!.addView(view, FrameLayout.LayoutParams(600, 800))
    }

    private fun of(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second } }

    @Test
    fun mountedComponentScansAndReportsPositions() {
        mount("embedded-scan", Pictures.scene(Pictures.qr("inside")))
        assertTrue(Host.runUntil { of("scan").isNotEmpty() })
        // Exactly one ready event is expected, and it reports running status.
        assertEquals("running", (of("ready").single() as ScanEmbeddedState).status)
        val frame = of("scan").first() as ScanFrameResult
        val item = frame.results[0]
        assertEquals("inside", item.value)
        assertEquals("embedded-scan", frame.scannerId)
        // Bounds are in component pixels, while normalizedCenter must fall within 0..1.
        // cornerPoints holds four corners as eight flat numbers.
        assertTrue(item.bounds!!.width.toDouble() > 0 && item.normalizedCenter!!.x.toDouble() in 0.0..1.0)
        assertEquals(8, item.cornerPoints!!.size)
        // Without continuous mode, the component stops after its first result.
        assertTrue(Host.runUntil { component.getState().status == "stopped" })
    }

    @Test
    fun moduleCallsWithItsIdReachTheComponent() {
        // continuous keeps the session running, so every control call below acts on a live scan.
        mount("embedded-ctl", Pictures.scene(), mapOf("continuous" to true))
        assertTrue(Host.runUntil { component.getState().status == "running" })
        val calls = Calls()
        // The mounted component holds this id, so a full-screen start under it fails with 9010011.
        startScanByJs(ScanOptionsJSONObject().apply { scannerId = "embedded-ctl"; fail = calls.callback("fail") })
        assertEquals(9010011, (calls.of("fail").single() as ScanFail).errCode)
        setTorchEnabledByJs(SetTorchEnabledOptionsJSONObject().apply { scannerId = "embedded-ctl"; enabled = true; success = calls.callback("success") })
        assertEquals(TorchState.ON, StandInCamera.current!!.torchState.value)
        setZoomRatioByJs(SetZoomRatioOptionsJSONObject().apply { scannerId = "embedded-ctl"; zoomRatio = 3; success = calls.callback("success") })
        assertEquals(3f, StandInCamera.current!!.zoomState.value!!.zoomRatio)
        // The zoom ratio shows up both on the camera and in the component's state.
        assertEquals(3, component.getState().zoomRatio)
        pauseScanByJs(ScanOptionsJSONObject().apply { scannerId = "embedded-ctl"; success = calls.callback("success") })
        assertEquals("paused", component.getState().status)
        resumeScanByJs(ScanOptionsJSONObject().apply { scannerId = "embedded-ctl"; success = calls.callback("success") })
        component.focusAt(100, 120)
        assertTrue(Host.runUntil { of("focus").isNotEmpty() })
        // A negative minBarcodeLength is reported as an error event with 9010009; setProp itself
        // does not throw.
        component.setProp("minBarcodeLength", -1)
        assertTrue(Host.runUntil { of("error").any { (it as ScanFail).errCode == 9010009 } })
        stopScanByJs(ScanOptionsJSONObject().apply { scannerId = "embedded-ctl"; success = calls.callback("success") })
        assertEquals("stopped", component.getState().status)
        // The success payloads carry their action names in call order.
        assertEquals(listOf("setTorchEnabled", "setZoomRatio", "pause", "resume", "stop"), calls.of("success").map { (it as io.dcloud.uts.UTSJSONObject)["action"] })
        // dispose removes the registration, so the id no longer resolves to a component.
        component.dispose()
        assertEquals(null, getEmbeddedScanComponent("embedded-ctl"))
    }

    @Test
    fun customMultiCodeSelectionIsEmittedAndChosenByMethod() {
        val scene = Pictures.scene(Pictures.qr("one", x = 60, y = 200, size = 280), Pictures.qr("two", x = 600, y = 200, size = 280))
        // With custom render mode, the candidates arrive as a multicodechange event with the frame
        // frozen.
        mount("embedded-multi", scene, mapOf("enableMultiCodeSelection" to true, "multiCodeSelectionRenderMode" to "custom"))
        assertTrue(Host.runUntil { of("multicodechange").isNotEmpty() })
        val selection = of("multicodechange").first() as ScanMultiCodeSelectionEvent
        assertTrue(selection.frozen)
        assertEquals(setOf("one", "two"), selection.candidates.map { it.value }.toSet())
        // Choosing a candidate by id delivers that code as an ordinary scan event.
        component.selectMultiCodeCandidate(selection.candidates.first { it.value == "two" }.id)
        assertTrue(Host.runUntil { of("scan").isNotEmpty() })
        assertEquals("two", (of("scan").first() as ScanFrameResult).results[0].value)
    }

    @Test
    fun aScannerIdChangedWhileStartingStartsUnderTheNewId() {
        mount("embedded-old", Pictures.scene(), mapOf("continuous" to true))
        // Right after mount the session is still starting, and the id is changed during that
        // window.
        assertEquals("starting", component.getState().status)
        component.setProp("scannerId", "embedded-new")
        assertTrue(Host.runUntil { component.getState().status == "running" })
        assertEquals("embedded-new", component.getState().scannerId)
    }

    @Test
    fun aComponentOutsideAnActivityReportsTheFailedOpen() {
        Host.grantAll(Manifest.permission.CAMERA)
        component.eventListener = { name, payload -> events.add(name to payload) }
        component.setProp("scannerId", "embedded-app")
        // Mounting with the application context instead of an activity makes the camera open fail
        // with 9010004 and leaves the state stopped.
        val view = component.mount(org.robolectric.RuntimeEnvironment.getApplication())
        page.get().findViewById<ViewGroup>(android.R.id.content)!!.addView(view, FrameLayout.LayoutParams(600, 800))
        assertTrue(Host.runUntil { of("error").isNotEmpty() })
        assertEquals(9010004, (of("error").first() as ScanFail).errCode)
        assertEquals("stopped", component.getState().status)
    }
}
