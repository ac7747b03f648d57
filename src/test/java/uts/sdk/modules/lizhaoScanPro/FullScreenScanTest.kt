package uts.sdk.modules.lizhaoScanPro

import android.Manifest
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
        System.setProperty("camera.scene", Pictures.scene(Pictures.qr("hello-scan")).path)
        startScanByJs(options("single"))
        assertTrue(Host.answerPermissions(page.get(), true))
        assertTrue(Host.runUntil { calls.of("onResult").isNotEmpty() })
        val frame = calls.of("onResult").first() as ScanFrameResult
        assertEquals("single", frame.scannerId)
        assertEquals("hello-scan", frame.results[0].value)
        assertEquals("qrCode", frame.results[0].format)
        Host.idle(200)
        assertEquals(1, calls.of("onResult").size)
        assertEquals(false, scannerStates.get("single")!!.running)
    }
}
