package host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import uts.sdk.modules.lizhaoScanPro.LizhaoScanProComponent
import java.io.File

/**
 * The example host: plays the uni-app page for one plug-in call and prints what comes back.
 *
 *   -Dhost.call=NAME          any …ByJs function of either plug-in, or "component"
 *   -Dhost.options=JSON       the call's options, or the component's props
 *   -Dcamera.scene=PATH       the picture the camera films
 *   -Dhost.picker=PATH        the picture the image picker returns ("cancel" to cancel)
 *   -Dhost.permission=deny    deny the permission prompt (granted otherwise)
 *   -Dhost.tap=X,Y            tap the window there once the scanner has settled (host.tapAfter ms)
 *   -Dhost.screenshot=PATH    save a PNG of the window at the first result, before a tap, or
 *                            at host.screenshotAt ms, whichever comes first
 *   -Dhost.wait=MS            the longest the call may take (default 8000)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleHost {
    private val facades = listOf("uts.sdk.modules.lizhaoScanPro.IndexKt", "uts.sdk.modules.lizhaoScanPro.IndexKtKt", "uts.sdk.modules.limeScancode.IndexKt")
    private val started = ArrayList<ActivityController<out Activity>>()
    private var settled = false

    private var shotPath: String? = null

    private fun print(kind: String, name: String, payload: Any?) {
        // The screen is saved as the first result arrives, while the scanner still shows it.
        if (shotPath != null && name in setOf("onResult", "success", "scan", "multicodechange")) {
            screenshot(shotPath!!)
            shotPath = null
        }
        val line = UTSJSONObject()
        line[kind] = name
        line["payload"] = payload
        println(JSON.stringify(line))
        if (name in setOf("complete", "fail", "success", "error") || (kind == "event" && name == "scan")) settled = true
    }

    private fun callback(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            print("callback", name, args.firstOrNull())
            return null
        }
    }

    /** Builds an options object of the given type from JSON, with every callback printing. */
    private fun options(type: Class<*>, json: UTSJSONObject): Any {
        if (type == Any::class.java || type == UTSJSONObject::class.java) return json
        val target = type.getDeclaredConstructor().newInstance()
        var current: Class<*>? = type
        while (current != null && current != Any::class.java) {
            for (field in current.declaredFields) {
                field.isAccessible = true
                when {
                    field.type == UTSCallback::class.java -> field.set(target, callback(field.name))
                    json.keys().contains(field.name) -> field.set(target, convert(json[field.name], field.type))
                }
            }
            current = current.superclass
        }
        return target
    }

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null -> null
        type == Boolean::class.javaObjectType || type == Boolean::class.javaPrimitiveType -> value as Boolean
        value is UTSJSONObject && type != Any::class.java && !type.isAssignableFrom(UTSJSONObject::class.java) -> {
            // Typed option objects (overlayConfig, uiTextConfig, …) start empty and take the given keys.
            val constructor = type.constructors.maxByOrNull { it.parameterCount }!!
            constructor.newInstance(*arrayOfNulls<Any>(constructor.parameterCount)).also { made ->
                value.keys().forEach { key ->
                    runCatching { type.getDeclaredField(key).apply { isAccessible = true }.let { it.set(made, convert(value[key], it.type)) } }
                }
            }
        }
        else -> value
    }

    private fun call(name: String, json: UTSJSONObject) {
        if (name == "component") {
            val component = LizhaoScanProComponent(null, null, null)
            component.eventListener = { event, payload -> print("event", event, payload) }
            json.keys().forEach { component.setProp(it, json[it]) }
            val view = component.mount(page.get())
            page.get().findViewById<ViewGroup>(android.R.id.content)!!.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            return
        }
        val method = facades.flatMap { runCatching { Class.forName(it).methods.toList() }.getOrDefault(emptyList()) }
            .firstOrNull { it.name == name } ?: throw IllegalArgumentException("no exported function $name")
        val args = method.parameterTypes.map { options(it, json) }
        val returned = method.invoke(null, *args.toTypedArray())
        if (method.returnType != Void.TYPE) {
            print("returned", name, returned)
            settled = true
        }
    }

    private lateinit var page: ActivityController<PageActivity>

    private fun topActivity(): Activity = started.lastOrNull { !it.get().isFinishing }?.get() ?: page.get()

    private fun serviceActivities(picker: String?, grant: Boolean) {
        for (activity in listOf(page.get()) + started.map { it.get() }) {
            Host.answerPermissions(activity, grant)
            val shadow = shadowOf(activity)
            while (true) {
                val intent = shadow.nextStartedActivity ?: break
                val type = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
                if (type != null && Activity::class.java.isAssignableFrom(type)) {
                    @Suppress("UNCHECKED_CAST")
                    started.add(Robolectric.buildActivity(type as Class<Activity>, intent).setup())
                } else {
                    // The image picker: it answers with the picture named on the command line.
                    val data = picker?.takeIf { it != "cancel" }?.let { Intent().setData(Uri.fromFile(File(it))) }
                    shadow.receiveResult(intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
                }
            }
        }
        started.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    private fun screenshot(path: String) {
        val root = topActivity().window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("""{"screenshot":"$path"}""")
    }

    private fun tap(x: Float, y: Float) {
        val root = topActivity().window.decorView
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        Thread.sleep(80)
        Host.idle(20)
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun run() {
        val name = System.getProperty("host.call") ?: throw IllegalArgumentException("set -Dhost.call")
        val json = JSON.parseObject(System.getProperty("host.options") ?: "{}") ?: UTSJSONObject()
        val picker = System.getProperty("host.picker")
        val grant = System.getProperty("host.permission") != "deny"
        val wait = System.getProperty("host.wait")?.toLong() ?: 8_000L
        val tapAt = System.getProperty("host.tap")?.split(",")?.map { it.trim().toFloat() }
        val tapAfter = System.getProperty("host.tapAfter")?.toLong() ?: 2_500L
        shotPath = System.getProperty("host.screenshot")
        val shotAt = System.getProperty("host.screenshotAt")?.toLong() ?: 2_000L
        page = Host.openPage()
        if (picker != null) {
            val gallery = ComponentName("com.example.gallery", "com.example.gallery.Pick")
            shadowOf(page.get().packageManager).addActivityIfNotPresent(gallery)
            for (action in listOf(Intent.ACTION_CHOOSER, Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT)) {
                shadowOf(page.get().packageManager).addIntentFilterForActivity(gallery, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            }
        }
        call(name, json)
        val begin = System.currentTimeMillis()
        var tapped = tapAt == null
        while (System.currentTimeMillis() - begin < wait) {
            serviceActivities(picker, grant)
            Host.idle(40)
            val elapsed = System.currentTimeMillis() - begin
            if (shotPath != null && (elapsed >= shotAt || (!tapped && elapsed >= tapAfter))) { screenshot(shotPath!!); shotPath = null }
            if (!tapped && elapsed >= tapAfter) { tap(tapAt!![0], tapAt[1]); tapped = true }
            if (settled && tapped && started.all { it.get().isDestroyed }) break
        }
        Host.idle(300)
        page.pause().stop().destroy()
    }
}
