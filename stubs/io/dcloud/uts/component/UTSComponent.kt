// Stand-in for the uni-app runtime's base class of native (UTS) components: prop watchers,
// events to the page, and the load / unload lifecycle that the runtime drives (mount/unmount).
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

/**
 * Runs the lifecycle only when the host calls mount and unmount. Props are set by reflection on
 * setters annotated with WXComponentProp. A watcher fires only after mount, and only when a value
 * differs from the last one, so changes made before mount are recorded but never reported.
 */
abstract class UTSComponent<T : View>(
    instance: UniSDKInstance?,
    parent: AbsVContainer<*>?,
    componentData: AbsComponentData<*>?
) {
    private val watchers = HashMap<String, (Any?, Any?) -> Unit>()
    private val lastValues = HashMap<String, Any?>()
    private var mounted = false

    /** The page context the runtime gives the component. */
    var `$androidContext`: Context? = null

    /** Receives every `$emit` of the component, as the page's event listeners do. */
    var eventListener: ((String, Any?) -> Unit)? = null

    var hostView: T? = null
        private set

    open fun created() {}
    open fun `$init`() {}
    abstract fun NVLoad(): T
    open fun NVLoaded() {}
    open fun NVBeforeUnload() {}
    open fun unmounted() {}

    @Suppress("UNCHECKED_CAST")
    fun <V> `$watch`(name: String, callback: (V, V) -> Unit) {
        watchers[name] = { value, old -> callback(value as V, old as V) }
    }

    /** Called by the prop setters; a mounted component's watcher sees each change once. */
    fun `$componentWatchDispatch`(name: String, value: Any?) {
        val old = lastValues[name]
        lastValues[name] = value
        if (mounted && old != value) watchers[name]?.invoke(value, old)
    }

    fun `$emit`(name: String, payload: Any?) {
        eventListener?.invoke(name, payload)
    }

    /** Sets a prop as the page does, through the setter annotated with its name. */
    fun setProp(name: String, value: Any?) {
        val setter = javaClass.methods.firstOrNull { it.getAnnotation(WXComponentProp::class.java)?.name == name }
            ?: throw IllegalArgumentException("unknown prop $name")
        setter.invoke(this, value)
    }

    /** The runtime's part when the component enters the page. */
    fun mount(context: Context): T {
        `$androidContext` = context
        `$init`()
        created()
        val view = NVLoad()
        hostView = view
        NVLoaded()
        mounted = true
        return view
    }

    /** The runtime's part when the component leaves the page. */
    fun unmount() {
        mounted = false
        NVBeforeUnload()
        unmounted()
    }
}
