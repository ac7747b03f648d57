/*
 * Runs as a Robolectric test that drives one plug-in call chosen by system properties. call()
 * either mounts the scanner component into the page, or finds an exported function by name on the
 * facade classes and builds its arguments through options(), make() and convert(). The run() loop
 * then pumps the looper, answers permission prompts and started Activities, and performs the
 * screenshot, the tap and each step at times counted from tapAfter. print() writes every callback,
 * event and return value as one JSON line and sets settled on final outcomes. The loop ends early
 * only when settled, the tap, the step schedule and the destruction of every started Activity all
 * agree.
 */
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
 * The example host: plays the uni-app page for a plug-in call and the steps the page takes after
 * it, and prints what comes back.
 *
 *   -Dhost.call=NAME          any …ByJs function of either plug-in, or "component"
 *   -Dhost.options=JSON       the call's options, or the component's props
 *   -Dhost.then=JSON          steps played after the call, [[NAME, OPTIONS], …], a second apart from
 *                            when the scanner has settled (after the tap, if any): an exported
 *                            function with its options, or a method of the mounted component with
 *                            a JSON array of its arguments
 *   -Dcamera.scene=PATH       the picture the camera films
 *   -Dhost.picker=PATH        the picture the image picker returns ("cancel" to cancel)
 *   -Dhost.permission=deny    deny the permission prompt (granted otherwise)
 *   -Dhost.tap=X,Y            tap the window there once the scanner has settled (host.tapAfter ms)
 *   -Dhost.screenshot=PATH    save a PNG of the window at the first result, before a tap, or at
 *                            2000 ms, whichever comes first; with host.screenshotAt=MS, at that time
 *                            (after the tap and the steps due by then)
 *   -Dhost.wait=MS            the longest the run may take (default 8000, and a second per step)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleHost {
    /**
     * The classes are searched in order, and a class missing from the classpath is skipped. The
     * first method with a matching name wins, so overloads are not told apart.
     */
    private val facades = listOf("uts.sdk.modules.lizhaoScanPro.IndexKt", "uts.sdk.modules.lizhaoScanPro.IndexKtKt", "uts.sdk.modules.limeScancode.IndexKt")
    /**
     * Every Activity the plug-in started, in start order; the last one that is not finishing
     * counts as the screen in front.
     */
    private val started = ArrayList<ActivityController<out Activity>>()
    /**
     * Set by print() or call() once an outcome arrives; the run() loop cannot end before this is
     * true.
     */
    private var settled = false

    private var shotPath: String? = null
    /**
     * When host.screenshotAt is set, only the timed check in run() takes the screenshot; print()
     * and the pre-tap capture leave it alone.
     */
    private var shotAt: Long? = null
    private var component: LizhaoScanProComponent? = null

    private fun print(kind: String, name: String, payload: Any?) {
        // Without host.screenshotAt, the screen is saved as the first result arrives, while the scanner still shows it.
        if (shotPath != null && shotAt == null && name in setOf("onResult", "success", "scan", "multicodechange")) {
            screenshot(shotPath!!)
            shotPath = null
        }
        val line = UTSJSONObject()
        line[kind] = name
        line["payload"] = payload
        println(JSON.stringify(line))
        // Final callbacks and the component's scan event settle the run. onResult and
        // multicodechange only print, and may trigger the early screenshot.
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
        // Untyped and UTSJSONObject parameters receive the parsed JSON as it is, so no printing
        // callbacks are put into them.
        if (type == Any::class.java || type == UTSJSONObject::class.java) return json
        val target = make(type)
        var current: Class<*>? = type
        // Walks up the superclass chain, so fields declared by base classes are filled as well as
        // the option type's own fields.
        while (current != null && current != Any::class.java) {
            for (field in current.declaredFields) {
                field.isAccessible = true
                when {
                    // Every UTSCallback field is replaced whether or not the JSON names it, and it
                    // prints under the field's name, such as success or complete. Keys absent from
                    // the JSON keep the value the constructor set.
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
            // Typed option objects (overlayConfig, uiImageConfig and its items, …) take the given keys, nested ones too.
            options(type, value)
        }
        else -> value
    }

    /** An object of the type through its own constructor; what it requires gets a blank, then the given keys are set. */
    private fun make(type: Class<*>): Any {
        // When every parameter has a default, Kotlin also emits a no-argument constructor, and
        // this picks it. Otherwise the required parameters receive the blanks below.
        val constructor = type.declaredConstructors.filter { !it.isSynthetic }.minByOrNull { it.parameterCount }!!
        // For example, LimeScanCodeFail would be built with errCode 0 and errMsg "" before the
        // JSON keys are applied.
        val blanks = constructor.parameterTypes.map {
            when (it) {
                String::class.java -> ""
                Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType -> false
                Number::class.java -> 0
                UTSArray::class.java -> UTSArray<Any?>()
                else -> null
            }
        }
        return constructor.newInstance(*blanks.toTypedArray())
    }

    private fun call(name: String, json: UTSJSONObject) {
        if (name == "component") {
            // The component gets no constructor arguments here. Props come afterwards through
            // setProp, one per JSON key, before mount.
            val component = LizhaoScanProComponent(null, null, null).also { component = it }
            // The listener is attached before the props are set and the view is mounted, so events
            // raised during either are printed.
            component.eventListener = { event, payload -> print("event", event, payload) }
            json.keys().forEach { component.setProp(it, json[it]) }
            val view = component.mount(page.get())
            // The view is added to the page's content FrameLayout and fills it.
            page.get().findViewById<ViewGroup>(android.R.id.content)!!.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            return
        }
        val method = facades.flatMap { runCatching { Class.forName(it).methods.toList() }.getOrDefault(emptyList()) }
            .firstOrNull { it.name == name } ?: throw IllegalArgumentException("no exported function $name")
        // Every parameter receives its own object built from the same JSON, so a function with two
        // parameters gets two copies of the options.
        val args = method.parameterTypes.map { options(it, json) }
        val returned = method.invoke(null, *args.toTypedArray())
        // Only functions with a return value settle the run at once; void functions wait for a
        // callback.
        if (method.returnType != Void.TYPE) {
            print("returned", name, returned)
            settled = true
        }
    }

    /** A step: a method of the mounted component when one of that name takes the given arguments, else an exported function. */
    private fun step(name: String, given: Any?) {
        print("step", name, given)
        val arguments = given as? UTSArray<*>
        // A component method is chosen only when its parameter count equals the length of the
        // given array. With no array or no component, the name goes to call() with the given
        // object, or with an empty one.
        val method = component?.javaClass?.methods?.firstOrNull { it.name == name && it.parameterCount == arguments?.size }
            ?: return call(name, given as? UTSJSONObject ?: UTSJSONObject())
        // Each argument is converted to its parameter's type, so a JSON object becomes a typed
        // option object through options().
        val returned = method.invoke(component, *method.parameterTypes.mapIndexed { i, type -> convert(arguments!![i], type) }.toTypedArray())
        if (method.returnType != Void.TYPE) print("returned", name, returned)
    }

    private lateinit var page: ActivityController<PageActivity>

    /**
     * Falls back to the page when no started Activity is still alive.
     */
    private fun topActivity(): Activity = started.lastOrNull { !it.get().isFinishing }?.get() ?: page.get()

    private fun serviceActivities(picker: String?, grant: Boolean) {
        // Prompts from the page and from every started Activity are answered before the queue of
        // started intents is drained.
        for (activity in listOf(page.get()) + started.map { it.get() }) Host.answerPermissions(activity, grant)
        while (true) {
            // Reads the started-intent queue through the page's shadow until it is empty, handling
            // each intent once.
            val intent = shadowOf(page.get()).nextStartedActivity ?: break
            // The OS permission prompt: Host.answerPermissions has answered it.
            if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") continue
            // An intent naming a loadable Activity class is launched and set up for real; any
            // other intent is answered as if it were the image picker.
            val type = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (type != null && Activity::class.java.isAssignableFrom(type)) {
                @Suppress("UNCHECKED_CAST")
                started.add(Robolectric.buildActivity(type as Class<Activity>, intent).setup())
            } else {
                // The image picker answers the Activity in front, which asked for it, with the picture named on the command line.
                val data = picker?.takeIf { it != "cancel" }?.let { Intent().setData(Uri.fromFile(File(it))) }
                // With no host.picker, or with "cancel", the reply is RESULT_CANCELED with no
                // data.
                shadowOf(topActivity()).receiveResult(intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            }
        }
        // Activities that finished during this pass are taken through pause, stop and destroy, so
        // their onDestroy runs and run() can see them as destroyed.
        started.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    private fun screenshot(path: String) {
        val root = topActivity().window.decorView
        // coerceAtLeast(1) stops createBitmap from rejecting a window that has not been laid out
        // yet and measures 0.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("""{"screenshot":"$path"}""")
    }

    private fun tap(x: Float, y: Float) {
        val root = topActivity().window.decorView
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // The real sleep plus looper idling put the DOWN and UP events roughly 100 ms apart, so
        // the touch has a duration.
        Thread.sleep(80)
        Host.idle(20)
        // The UP event keeps the DOWN time as its downTime and sets its own event time 100 ms
        // later.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun run() {
        val name = System.getProperty("host.call") ?: throw IllegalArgumentException("set -Dhost.call")
        // A host.options value that parses to null still yields an empty object.
        val json = JSON.parseObject(System.getProperty("host.options") ?: "{}") ?: UTSJSONObject()
        val picker = System.getProperty("host.picker")
        val grant = System.getProperty("host.permission") != "deny"
        val steps = JSON.parse(System.getProperty("host.then") ?: "[]") as UTSArray<*>
        // The default budget is 8000 ms plus 1000 ms per step; three steps give 11000 ms.
        val wait = System.getProperty("host.wait")?.toLong() ?: (8_000L + 1_000L * steps.size)
        val tapAt = System.getProperty("host.tap")?.split(",")?.map { it.trim().toFloat() }
        val tapAfter = System.getProperty("host.tapAfter")?.toLong() ?: 2_500L
        shotPath = System.getProperty("host.screenshot")
        shotAt = System.getProperty("host.screenshotAt")?.toLong()
        page = Host.openPage()
        // A gallery Activity is registered for chooser, pick and get-content intents so that
        // resolving them finds a handler. serviceActivities answers those intents itself.
        if (picker != null) {
            val gallery = ComponentName("com.example.gallery", "com.example.gallery.Pick")
            shadowOf(page.get().packageManager).addActivityIfNotPresent(gallery)
            for (action in listOf(Intent.ACTION_CHOOSER, Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT)) {
                shadowOf(page.get().packageManager).addIntentFilterForActivity(gallery, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            }
        }
        call(name, json)
        val begin = System.currentTimeMillis()
        // When no tap is requested, the run counts as already tapped, so the tap condition never
        // holds the loop back.
        var tapped = tapAt == null
        var played = 0
        // Each step is due a second after the one before; the last one has a second for its outcome.
        val stepsEnd = if (steps.isEmpty()) 0L else tapAfter + 1_000L * (steps.size + 1)
        while (System.currentTimeMillis() - begin < wait) {
            serviceActivities(picker, grant)
            Host.idle(40)
            val elapsed = System.currentTimeMillis() - begin
            // Without host.screenshotAt, the window is captured at tapAfter just before the tap,
            // if no result captured it earlier. This capture only happens when a tap is pending.
            if (shotPath != null && shotAt == null && !tapped && elapsed >= tapAfter) { screenshot(shotPath!!); shotPath = null }
            if (!tapped && elapsed >= tapAfter) { tap(tapAt!![0], tapAt[1]); tapped = true }
            // At most one step is played per pass; step n, counting from 0, is due at tapAfter +
            // 1000·(n+1).
            if (played < steps.size && elapsed >= tapAfter + 1_000L * (played + 1)) {
                val next = steps[played++] as UTSArray<*>
                step(next[0] as String, next.getOrNull(1))
            }
            // Fallback capture: at host.screenshotAt if given, otherwise at 2000 ms, if nothing
            // took the screenshot earlier.
            if (shotPath != null && elapsed >= (shotAt ?: 2_000L)) { screenshot(shotPath!!); shotPath = null }
            // All the conditions must hold at once; if they never do, the loop stops at the wait
            // deadline.
            if (settled && tapped && elapsed >= stepsEnd && started.all { it.get().isDestroyed }) break
        }
        // A last 300 ms lets pending callbacks print before the page is torn down, which also
        // sends the Activity-destroy event to the runtime.
        Host.idle(300)
        page.pause().stop().destroy()
    }
}
