// Stand-in for CameraX's PreviewView (androidx.camera.view): shows what the stand-in camera of
// androidx.camera.core films, scaled like the real view, and maps taps to sensor points.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }

    private val picture = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    var scaleType: ScaleType = ScaleType.FILL_CENTER
        set(value) {
            field = value
            // START and END variants centre the picture here, where CameraX aligns it to the
            // view's start or end.
            picture.scaleType = if (value.name.startsWith("FIT")) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        }

    /** The last picture shown, as PreviewView.getBitmap() gives it. */
    var bitmap: Bitmap? = null
        private set

    init {
        addView(picture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private val surfaceProvider = Preview.SurfaceProvider { request ->
        post {
            bitmap = request.picture
            picture.setImageBitmap(request.picture)
        }
    }

    fun getSurfaceProvider(): Preview.SurfaceProvider = surfaceProvider

    val meteringPointFactory: MeteringPointFactory = object : MeteringPointFactory() {
        // Ignores scale type and crop, unlike CameraX, which maps through the preview's transform.
        override fun convertPoint(x: Float, y: Float): Pair<Float, Float> =
            Pair((x / width.coerceAtLeast(1)).coerceIn(0f, 1f), (y / height.coerceAtLeast(1)).coerceIn(0f, 1f))
    }
}
