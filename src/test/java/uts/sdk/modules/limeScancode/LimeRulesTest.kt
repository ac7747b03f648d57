/*
 * Checks the module's pure helpers under Robolectric: YUV planes packed into NV21, fit-centre
 * coordinate mapping, ML Kit barcodes shaped into index-aligned arrays, local-path resolution, and
 * the touch listener's choice between long press and swipe. Each test builds its own inputs, so
 * none depends on another's state.
 */
package uts.sdk.modules.limeScancode

import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.google.mlkit.vision.barcode.common.Barcode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LimeRulesTest {
    @Test
    fun yuvPlanesWithPaddingAndInterleavedChromaBecomeNv21() {
        // 4x2 frame: Y rows padded to 6 bytes, chroma planes with pixel stride 2 and row stride 4.
        val y = ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0))
        val first = ByteBuffer.wrap(byteArrayOf(10, 0, 11, 0))
        val second = ByteBuffer.wrap(byteArrayOf(20, 0, 21, 0))
        // The numbers after the planes are width 4, height 2, Y row stride 6, chroma row stride 4
        // and chroma pixel stride 2. The 4x2 frame has one chroma row of two samples, so the
        // result is 8 Y bytes plus 4 chroma bytes. In each chroma pair the second plane's byte
        // follows the first plane's byte.
        val nv21 = yuv420888ToNv21(y, first, second, 4, 2, 6, 4, 2)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 11, 21), nv21)
    }

    @Test
    fun fitCentreMapsContentPointsIntoTheContainer() {
        // Scale is min(1080 / 1000, 1920 / 1000) = 1.08, so the content becomes 1080x1080 and is
        // centred vertically with an offset of (1920 - 1080) / 2 = 420.
        val fit = scaleAndCenterContent(ContainerSize(1080, 1920), ContainerSize(1000, 1000))
        assertEquals(1.08, fit.scale.toDouble(), 1e-9)
        assertEquals(0.0, fit.offsetX.toDouble(), 1e-9)
        assertEquals(420.0, fit.offsetY.toDouble(), 1e-9)
        // The content centre (500, 500) maps to 500 * 1.08 = 540 and 500 * 1.08 + 420 = 960, which
        // is the container's centre.
        val point = mapContentCoordinatesToContainer(500, 500, fit)
        assertEquals(540.0, point.x.toDouble(), 1e-9)
        assertEquals(960.0, point.y.toDouble(), 1e-9)
    }

    @Test
    fun barcodeResultsAreShapedIndexAligned() {
        val corners = arrayOf(Point(0, 0), Point(10, 0), Point(10, 20), Point(0, 20))
        // The barcode without corner points is dropped, so the three remaining arrays line up by
        // index with the qr, dm and line codes.
        val result = BarcodeScannerUtil.processBarcodeResults(listOf(
            Barcode(Barcode.FORMAT_QR_CODE, "qr", Rect(0, 0, 10, 20), corners),
            Barcode(Barcode.FORMAT_EAN_13, "no-corners", Rect(0, 0, 10, 20), null),
            Barcode(Barcode.FORMAT_DATA_MATRIX, "dm", Rect(10, 10, 30, 50), corners),
            Barcode(Barcode.FORMAT_CODE_128, "line", Rect(0, 0, 4, 4), corners)
        ))
        assertEquals(listOf("qr", "dm", "line"), result.text.toList())
        assertEquals(listOf("qrCode", "datamatrix", "barCode"), result.scanType.toList())
        // Index 1 is now the data-matrix code, whose box 10..30 has centre x 20.
        assertEquals(20, result.bounds[1].centerX)
        // Each corner comes out as a two-element [x, y] list.
        assertEquals(listOf(10, 0), (result.points[0] as List<*>)[1])
        assertEquals("", result.imageUrl)
    }

    @Test
    fun resourcePathsResolveOnlyLocalFiles() {
        val util = BarcodeScannerUtil()
        assertNull(util.getResourcePath("https://example.com/a.png"))
        assertNull(util.getResourcePath("data:image/png;base64,AAAA"))
        assertEquals("/sdcard/a.png", util.getResourcePath("file:///sdcard/a.png"))
    }

    @Test
    fun aLongPressSurvivesJitterButNotASwipe() {
        val seen = ArrayList<String>()
        val listener = TouchEventListener({ type, _, _ -> seen.add(type) })
        val view = View(RuntimeEnvironment.getApplication())
        // Every event is stamped at time zero with y fixed at 10, so only the x movement differs
        // between the two gestures.
        fun touch(action: Int, x: Float) = listener.onTouch(view, MotionEvent.obtain(0, 0, action, x, 10f, 0))
        // Advancing the paused main looper by 900 ms lets any delayed long-press callback run.
        fun hold() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_MOVE, 13f)
        hold()
        assertTrue("longPress" in seen)
        seen.clear()
        touch(MotionEvent.ACTION_DOWN, 10f)
        // A 70-pixel move reports a swipe and keeps the pending long press from firing. The
        // 3-pixel move above did not stop it.
        touch(MotionEvent.ACTION_MOVE, 80f)
        hold()
        assertTrue("swipe" in seen && "longPress" !in seen)
    }
}
