// Stand-in for the uni-app runtime's UTSAndroid bridge: the page Activity, the app context,
// runtime permission requests and the Activity result / destroy hooks that the runtime forwards.
// The program hosting the page sets the activity and forwards its callbacks (dispatch… below).
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.io.File

/**
 * Keeps the page Activity and app context in fields that the host sets, and acts only when the
 * host calls the dispatch methods. Permission requests are queued and answered in
 * first-in-first-out order, and only for the fixed request code. Result and destroy hooks are
 * never removed, and each run goes over a copy of the list so that a hook may register another.
 */
object UTSAndroid {
    private const val PERMISSION_REQUEST_CODE = 0x5A11

    private var uniActivity: Activity? = null
    private var appContext: Context? = null
    private val resultHooks = ArrayList<(Number, Number, Intent?) -> Unit>()
    private val destroyHooks = ArrayList<() -> Unit>()
    private val pendingPermissionRequests = ArrayList<PermissionRequest>()

    private class PermissionRequest(
        val permissions: UTSArray<String>,
        val success: (Boolean, UTSArray<String>) -> Unit,
        val fail: (Boolean, UTSArray<String>) -> Unit
    )

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = appContext ?: uniActivity?.applicationContext

    /** Called by the hosting program when the page Activity is created or goes away. */
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
        if (activity != null) appContext = activity.applicationContext
    }

    fun `typeof`(value: Any?): String = when (value) {
        null -> "object"
        is Number -> "number"
        is Boolean -> "boolean"
        is String -> "string"
        is Function<*>, is UTSCallback -> "function"
        else -> "object"
    }

    fun checkSystemPermissionGranted(context: Context, permissions: UTSArray<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Shows the OS prompt; the answer arrives through dispatchRequestPermissionsResult. */
    fun requestSystemPermission(
        context: Context,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        fail: (Boolean, UTSArray<String>) -> Unit
    ) {
        val activity = context as? Activity ?: uniActivity ?: throw IllegalStateException("no activity to ask for permissions")
        pendingPermissionRequests.add(PermissionRequest(permissions, success, fail))
        activity.requestPermissions(permissions.toTypedArray(), PERMISSION_REQUEST_CODE)
    }

    /** The page Activity's onRequestPermissionsResult, forwarded by the runtime. */
    fun dispatchRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != PERMISSION_REQUEST_CODE || pendingPermissionRequests.isEmpty()) return
        val request = pendingPermissionRequests.removeAt(0)
        val granted = UTSArray<String>()
        val denied = UTSArray<String>()
        permissions.forEachIndexed { index, permission ->
            if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) granted.push(permission) else denied.push(permission)
        }
        if (granted.isNotEmpty()) {
            request.success(denied.isEmpty(), granted)
        } else {
            val activity = uniActivity
            val doNotAskAgain = activity != null && denied.none { activity.shouldShowRequestPermissionRationale(it) }
            request.fail(doNotAskAgain, denied)
        }
    }

    fun onAppActivityResult(callback: (Number, Number, Intent?) -> Unit) {
        resultHooks.add(callback)
    }

    fun onAppActivityDestroy(callback: () -> Unit) {
        destroyHooks.add(callback)
    }

    /** The page Activity's onActivityResult, forwarded by the runtime. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ArrayList(resultHooks).forEach { it(requestCode, resultCode, data) }
    }

    /** The page Activity's onDestroy, forwarded by the runtime. */
    fun dispatchActivityDestroy() {
        ArrayList(destroyHooks).forEach { it() }
    }

    /** Resolves a page path ("/static/a.png", "file://…", "unifile://cache/…") to a file path. */
    fun convert2AbsFullPath(path: String): String {
        val context = getAppContext()
        return when {
            path.startsWith("file://") -> Uri.parse(path).path ?: path
            path.startsWith("unifile://cache/") && context != null -> File(context.cacheDir, path.removePrefix("unifile://cache/")).absolutePath
            path.startsWith("/") && File(path).exists() -> path
            context != null -> File(context.filesDir, path.removePrefix("/")).absolutePath
            else -> path
        }
    }

    fun getFileProviderUri(file: File): Uri? = if (file.exists()) Uri.fromFile(file) else null
}
