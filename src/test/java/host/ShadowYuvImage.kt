// Stand-in for the JPEG encoder of android.graphics.YuvImage, which Robolectric lacks (a shadow).
package host

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream

/** Robolectric's YuvImage cannot encode; this one turns the NV21 data into a real JPEG. */
@Implements(YuvImage::class)
class ShadowYuvImage {
    /**
     * Robolectric injects the YuvImage being encoded, which gives access to its width, height and
     * NV21 bytes.
     */
    @RealObject
    lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val width = real.width
        val data = real.yuvData
        // In the NV21 layout, width·height luma bytes come first, followed by interleaved V,U
        // pairs, one pair for each 2×2 block of pixels.
        val frameSize = width * real.height
        // Only the crop rectangle is converted, so the JPEG takes the rectangle's size rather than
        // the frame's.
        val pixels = IntArray(rectangle.width() * rectangle.height())
        var i = 0
        for (y in rectangle.top until rectangle.bottom) for (x in rectangle.left until rectangle.right) {
            // "and 0xff" reads the signed byte as 0..255 before the luma offset is subtracted.
            val luma = (data[y * width + x].toInt() and 0xff) - 16
            // For example, in a 640-wide frame, pixel (5,3) uses the pair at frameSize + 1·640 +
            // 2·2, which it shares with columns 4..5 of rows 2..3.
            val chroma = frameSize + (y / 2) * width + (x / 2) * 2
            val v = (data[chroma].toInt() and 0xff) - 128
            val u = (data[chroma + 1].toInt() and 0xff) - 128
            val r = (1.164f * luma + 1.596f * v).toInt().coerceIn(0, 255)
            val g = (1.164f * luma - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
            val b = (1.164f * luma + 2.018f * u).toInt().coerceIn(0, 255)
            pixels[i++] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        // The quality value and the output stream pass straight through to Bitmap.compress, whose
        // result is returned.
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
