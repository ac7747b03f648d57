/*
 * Drives the scan-code module end to end under Robolectric. scanCodeByJs starts
 * LimeScanCameraActivity; the test builds that activity from the started intent, sets the
 * camera.scene property to a picture made by Pictures, and checks the callbacks recorded by Calls.
 * Markers and icons are found by walking the window's view tree, so the tests rely on the
 * custom_view_ tag prefix and on the drawable resource each icon was created from. tearDown closes
 * the scanner, the page and the scene property in that order, so nothing carries over into the
 * next test.
 */
package uts.sdk.modules.limeScancode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.core.StandInCamera
import androidx.camera.core.TorchState
import host.Calls
import host.Host
import host.Pictures
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uts.sdk.modules.limeScanCode.R

@RunWith(RobolectricTestRunner::class)
class ScanCodeTest {
    /**
     * JUnit makes a new instance for every test, so each test opens its own page.
     */
    private val page = Host.openPage()
    private val calls = Calls()
    /**
     * Set by openScanner so tearDown can close the camera activity. It stays null in tests that
     * never open one.
     */
    private var scanner: ActivityController<LimeScanCameraActivity>? = null

    @After
    fun tearDown() {
        // Only an activity that is not yet destroyed is taken through pause, stop and destroy. The
        // page is closed afterwards.
        scanner?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        page.pause().stop().destroy()
        // Clearing the property keeps one test's picture from reaching the next test's camera.
        System.clearProperty("camera.scene")
    }

    /** Calls scanCodeByJs and opens the camera screen it asks for, as Android would. */
    private fun openScanner(scene: java.io.File, onlyFromCamera: Boolean = false): LimeScanCameraActivity {
        System.setProperty("camera.scene", scene.path)
        Host.grantAll(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        scanCodeByJs(LimeScanCodeOptionsJSONObject().apply {
            this.onlyFromCamera = onlyFromCamera
            success = calls.callback("success")
            fail = calls.callback("fail")
        })
        // Idling gives the module's posted work time to start the activity before the started
        // intent is read.
        Host.idle(50)
        val intent = shadowOf(page.get()).nextStartedActivity
        assertEquals(LimeScanCameraActivity::class.java.name, intent.component!!.className)
        // Robolectric does not launch started activities by itself. The test builds one from the
        // same intent, brings it to resumed with setup, and keeps the controller for tearDown.
        return Robolectric.buildActivity(LimeScanCameraActivity::class.java, intent).setup().also { scanner = it }.get()
    }

    /**
     * Depth-first list of a view and all of its descendants, with each parent before its children.
     */
    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun markers(activity: Activity) = views(activity.window.decorView).filter { (it.tag as? String)?.startsWith("custom_view_") == true }

    /**
     * Returns the first ImageView whose drawable was loaded from resId. It throws
     * NoSuchElementException if there is none.
     */
    private fun icon(activity: Activity, resId: Int) = views(activity.window.decorView).filterIsInstance<ImageView>()
        .first { it.drawable != null && shadowOf(it.drawable).createdFromResId == resId }

    /**
     * A short press of 80 ms at (5, 5) inside the view. The sleep keeps real time in step with the
     * event times.
     */
    private fun tap(view: View) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        Thread.sleep(80)
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    @Test
    fun oneCodeIsReturnedAndTheScreenCloses() {
        val activity = openScanner(Pictures.scene(Pictures.qr("lime-one")))
        // With a single code in view, the result arrives without any tap.
        assertTrue(Host.runUntil { calls.of("success").isNotEmpty() })
        val result = calls.of("success").single() as LimeScanCodeSuccess
        assertEquals("lime-one", result.text)
        assertEquals("qrCode", result.scanType)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun severalCodesShowMarkersAndTheTappedOneIsReturned() {
        // The QR code sits at x 60 and the Code 128 at x 520, so the marker placed furthest right
        // belongs to the Code 128.
        val activity = openScanner(Pictures.scene(Pictures.qr("first", x = 60, y = 200, size = 280), Pictures.code128("0123456789", x = 520, y = 260, width = 420, height = 160)))
        assertTrue(Host.runUntil { markers(activity).size == 2 })
        // With two codes in view, nothing may be delivered after half a second; the choice waits
        // for a tap.
        Host.idle(500)
        assertTrue(calls.of("success").isEmpty())
        // Markers are positioned through their parent's left margin, which is how the right-hand
        // one is found.
        tap(markers(activity).maxByOrNull { ((it.parent as View).layoutParams as ViewGroup.MarginLayoutParams).leftMargin }!!)
        val result = calls.of("success").single() as LimeScanCodeSuccess
        assertEquals("0123456789", result.text)
        assertEquals("barCode", result.scanType)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun torchScanAndCloseButtonsWork() {
        val activity = openScanner(Pictures.scene())
        // Waits until the camera reports a torch state before touching the buttons.
        assertTrue(Host.runUntil { StandInCamera.current?.let { it.torchState.value != null } == true })
        Host.idle(200)
        // light_close turns the torch on and light_open turns it off. Each icon exists only in the
        // state it switches away from, so icon would throw if the toggle failed.
        icon(activity, R.drawable.light_close).performClick()
        assertEquals(TorchState.ON, StandInCamera.current!!.torchState.value)
        icon(activity, R.drawable.light_open).performClick()
        assertEquals(TorchState.OFF, StandInCamera.current!!.torchState.value)
        icon(activity, R.drawable.scan).performClick()
        Host.idle(200)
        // A single ACTION_DOWN on the close view is enough to finish the activity.
        val close = views(activity.window.decorView).first { it.contentDescription == "close" }
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun albumPictureIsDecodedAndItsCodeReturned() {
        val activity = openScanner(Pictures.scene())
        Host.idle(200)
        // Each pick goes through the photo icon, which must start an ACTION_PICK request. Its
        // result is then delivered with the picture's file URI.
        fun pick(picture: java.io.File) {
            icon(activity, R.drawable.photo).performClick()
            Host.idle(50)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        pick(Pictures.scene(Pictures.qr("left", x = 60, y = 200, size = 280), Pictures.qr("right", x = 600, y = 200, size = 280)))
        // An album picture with two codes shows markers, just as the camera does.
        assertTrue(Host.runUntil { markers(activity).size == 2 })
        // A file that is no picture clears the earlier picture's markers.
        pick(java.io.File.createTempFile("not-a-picture", ".png").apply { writeText("text") })
        assertTrue(Host.runUntil { markers(activity).isEmpty() })
        // A picture with one code is returned directly through success.
        pick(Pictures.scene(Pictures.qr("album-code")))
        assertTrue(Host.runUntil { calls.of("success").isNotEmpty() })
        assertEquals("album-code", (calls.of("success").single() as LimeScanCodeSuccess).text)
    }

    @Test
    fun onlyFromCameraHidesTheAlbumButton() {
        val activity = openScanner(Pictures.scene(), onlyFromCamera = true)
        // The icon's parent is set INVISIBLE, which keeps its space in the layout.
        assertEquals(View.INVISIBLE, (icon(activity, R.drawable.photo).parent as View).visibility)
    }

    @Test
    fun scanImageReportsThePictureCodeOrAFailure() {
        scanImageByJs(LimeScanImageOptionsJSONObject().apply {
            path = Pictures.scene(Pictures.code128("5901234123457")).path
            success = calls.callback("success"); fail = calls.callback("fail"); complete = calls.callback("complete")
        })
        // complete fires once per scanImageByJs call, so its count shows how many calls have
        // ended.
        assertTrue(Host.runUntil { calls.of("complete").size == 1 })
        assertEquals("5901234123457", (calls.of("success").single() as LimeScanCodeSuccess).text)
        scanImageByJs(LimeScanImageOptionsJSONObject().apply {
            // A file URI to a picture with no code fails, and complete receives the same fail
            // object.
            path = "file://" + Pictures.scene().path
            success = calls.callback("success"); fail = calls.callback("fail"); complete = calls.callback("complete")
        })
        assertTrue(Host.runUntil { calls.of("complete").size == 2 })
        assertEquals(1, calls.of("fail").size)
        assertEquals(calls.of("fail").single(), calls.of("complete").last())
        scanImageByJs(LimeScanImageOptionsJSONObject().apply {
            // A path that does not exist fails as well, making the second fail.
            path = Pictures.scene().path + ".missing"
            success = calls.callback("success"); fail = calls.callback("fail"); complete = calls.callback("complete")
        })
        assertTrue(Host.runUntil { calls.of("complete").size == 3 })
        assertEquals(2, calls.of("fail").size)
    }

    @Test
    fun aDeniedCameraPermissionFailsTheScan() {
        scanCodeByJs(LimeScanCodeOptionsJSONObject().apply { fail = calls.callback("fail"); complete = calls.callback("complete") })
        Host.idle(50)
        // Answering the permission request with a denial ends the scan with fail code 9010003.
        assertTrue(Host.answerPermissions(page.get(), false))
        assertTrue(Host.runUntil { calls.of("complete").isNotEmpty() })
        assertEquals(9010003, (calls.of("fail").single() as LimeScanCodeFail).errCode)
    }
}
