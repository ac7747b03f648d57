/*
 * Provides the simulated page and its timing for plug-in runs under Robolectric. PageActivity
 * registers itself with UTSAndroid and forwards permission results, activity results and its own
 * destruction to the runtime, so plug-in code receives the same hooks it would inside an app. Host
 * pauses the Choreographer and moves the main looper's clock by the real time that has passed, so
 * background camera and decoder threads run in real time while the UI thread keeps pace. Host also
 * answers each permission prompt exactly once. Pictures draws ZXing-encoded codes into temporary
 * PNG files.
 */
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.dcloud.uts.UTSAndroid
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

/** The uni-app page: the Activity the runtime hands to plug-ins, forwarding its callbacks. */
class PageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        UTSAndroid.setUniActivity(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // super runs first and then the runtime's dispatch, so both Activity-level and plug-in
        // handlers see every result.
        UTSAndroid.dispatchRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("forwarded as the runtime does")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The runtime is told before super.onDestroy, while the Activity has not yet finished
        // tearing down.
        UTSAndroid.dispatchActivityDestroy()
        super.onDestroy()
    }
}

/** What the hosting program does around a plug-in call under Robolectric. */
object Host {
    /**
     * A weak set of the permission requests already answered; weak keys let old request objects be
     * collected.
     */
    private val answered = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Any, Boolean>())

    /** Frames come at the display's pace as time passes, so endless animations don't spin. */
    fun openPage(): ActivityController<PageActivity> {
        // While paused, frames are produced only as advance() moves the looper clock, not every
        // time the looper idles.
        ShadowChoreographer.setPaused(true)
        // Resets the clock baseline so the first advance() does not jump by the time since Host
        // was loaded.
        clockAt = System.currentTimeMillis()
        // Sounds the plug-ins play last a moment, as the device's player would report.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        return Robolectric.buildActivity(PageActivity::class.java).setup()
    }

    /** Answers the OS permission prompt that is open, if any. */
    fun answerPermissions(activity: Activity, grant: Boolean): Boolean {
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        // lastRequestedPermission keeps returning the same request object, so add() returns false
        // after the first answer and each prompt is answered only once.
        if (!answered.add(request)) return false
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // A plain "deny": the OS would ask again next time.
        else request.requestedPermissions.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, one entry for each
        // requested permission.
        val results = IntArray(request.requestedPermissions.size) { if (grant) 0 else -1 }
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        // As the OS answers: through the Activity's own dispatch, which also ends the request, so it can ask again.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, answer))
        return true
    }

    fun grantAll(vararg permissions: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    }

    private var clockAt = System.currentTimeMillis()

    /** Runs the main looper, moving the Android clock by the time that really passed since it last moved. */
    private fun advance() {
        // The short sleep gives background threads real time between looper passes.
        Thread.sleep(5)
        val now = System.currentTimeMillis()
        // The step is at least 1 ms, so each call moves the clock and runs due tasks. For example,
        // 23 ms of real time since the last call idles the looper for 23 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - clockAt).coerceAtLeast(1)))
        clockAt = now
    }

    /** Lets time pass for the camera and decoder threads until the condition holds. */
    fun runUntil(timeoutMs: Long = 8_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            advance()
            if (condition()) return true
        }
        // One last check, so the result reflects the state at the deadline.
        return condition()
    }

    fun idle(ms: Long) {
        val deadline = System.currentTimeMillis() + ms
        // Unlike runUntil, this always waits for the full time.
        while (System.currentTimeMillis() < deadline) advance()
    }
}

/** Pictures with real codes, drawn with ZXing's encoders. */
object Pictures {
    /** A damaged code has the middle of its symbol wiped out: it can be seen but not read. */
    data class Code(val format: BarcodeFormat, val text: String, val x: Int, val y: Int, val width: Int, val height: Int, val damaged: Boolean = false)

    fun scene(vararg codes: Code, width: Int = 960, height: Int = 720): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        for (code in codes) {
            // Pixels are set one at a time at the code's offset, so the code must fit inside the
            // scene bitmap.
            val matrix = MultiFormatWriter().encode(code.text, code.format, code.width, code.height)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) bitmap.setPixel(code.x + x, code.y + y, Color.BLACK)
            }
            if (code.damaged) {
                // enclosingRectangle gives the left, top, width and height of the dark modules,
                // and the middle 30% in each direction is painted white. For a symbol 280 px wide,
                // that is the band from 98 px to 182 px inside it.
                val (left, top, width, height) = matrix.enclosingRectangle.toList()
                Canvas(bitmap).drawRect(code.x + left + width * 0.35f, code.y + top + height * 0.35f, code.x + left + width * 0.65f, code.y + top + height * 0.65f, Paint().apply { color = Color.WHITE })
            }
        }
        val file = File.createTempFile("scene-", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * The defaults centre a 300 px square in the default 960×720 scene: (960-300)/2 = 330 and
     * (720-300)/2 = 210.
     */
    fun qr(text: String, x: Int = 330, y: Int = 210, size: Int = 300, damaged: Boolean = false) = Code(BarcodeFormat.QR_CODE, text, x, y, size, size, damaged)

    /**
     * Likewise (960-500)/2 = 230 and (720-200)/2 = 260 centre the default barcode.
     */
    fun code128(text: String, x: Int = 230, y: Int = 260, width: Int = 500, height: Int = 200) = Code(BarcodeFormat.CODE_128, text, x, y, width, height)
}
