// Stand-in for the uni-app UTS runtime (io.dcloud.uts) that loads these plug-ins on a phone.
// Only the members the plug-ins call are here; they follow JavaScript semantics: JS arrays,
// objects, JSON, Map, number operators, timers, promises and console.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicInteger

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** Base of the typed objects of UTS; JSON serialises their fields. */
open class UTSObject {
    override fun toString(): String = JSON.stringify(this)
}

/** A plain JS object: its own keys, plus the declared fields of a typed subclass. */
open class UTSJSONObject() : UTSObject() {
    internal val values = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? {
        if (values.containsKey(key)) return values[key]
        return readField(this, key)
    }

    operator fun set(key: String, value: Any?) {
        if (!writeField(this, key, value)) values[key] = value
    }

    fun keys(): List<String> = (values.keys + fieldsOf(this).map { it.name }).distinct()
}

/** A JS function handed over from the page; the runtime wraps it so native code can call it. */
abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}

/** A JS array. */
open class UTSArray<T>() : ArrayList<T>() {
    constructor(items: Collection<T>) : this() { addAll(items) }

    val length: Number get() = size

    fun push(vararg items: T): Number { addAll(items); return size }

    operator fun get(index: Number): T = get(index.toInt())

    operator fun set(index: Number, value: T) { set(index.toInt(), value) }

    fun join(separator: String = ","): String = joinToString(separator) { it?.toString_number_nullable(10) ?: "" }

    fun <R> map(transform: (T) -> R): UTSArray<R> = UTSArray(this.toList().map(transform))

    /**
     * Negative indices clamp to 0, so slice(-1) of [1, 2, 3] gives all three where JS gives [3].
     */
    fun slice(start: Number = 0, end: Number = size): UTSArray<T> {
        val from = start.toInt().coerceIn(0, size)
        return UTSArray(subList(from, end.toInt().coerceIn(from, size)).toList())
    }

    fun toKotlinList(): List<T> = toList()

    companion object {
        fun isArray(value: Any?): Boolean = value is UTSArray<*>
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.toList())

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject =
    UTSJSONObject().also { target -> pairs.forEach { target.values[it.first] = it.second } }

/** The JS Map: insertion ordered. */
open class Map<K, V> : LinkedHashMap<K, V>() {
    fun set(key: K, value: V): Map<K, V> { put(key, value); return this }
    fun delete(key: K): Boolean { val had = containsKey(key); remove(key); return had }
    fun has(key: K): Boolean = containsKey(key)
}

// ---------------------------------------------------------------- numbers

private fun Number.isIntegral() = this is Int || this is Long || this is Short || this is Byte

private fun integral(value: Long): Number = if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

/**
 * Double.compareTo puts NaN above every number, so NaN > 1 holds here, while in JS every
 * comparison with NaN is false.
 */
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
/**
 * Integral operands add as Long and wrap past its range, where JS rounds to a double; minus and
 * times do the same.
 */
operator fun Number.plus(other: Number): Number =
    if (isIntegral() && other.isIntegral()) integral(toLong() + other.toLong()) else toDouble() + other.toDouble()
operator fun Number.minus(other: Number): Number =
    if (isIntegral() && other.isIntegral()) integral(toLong() - other.toLong()) else toDouble() - other.toDouble()
operator fun Number.times(other: Number): Number =
    if (isIntegral() && other.isIntegral()) integral(toLong() * other.toLong()) else toDouble() * other.toDouble()
operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()
operator fun Number.rem(other: Number): Number =
    if (isIntegral() && other.isIntegral() && other.toLong() != 0L) integral(toLong() % other.toLong()) else toDouble() % other.toDouble()
operator fun Number.inc(): Number = this + 1
operator fun Number.dec(): Number = this - 1

fun numberEquals(left: Any?, right: Any?): Boolean {
    if (left is Number && right is Number) return left.toDouble() == right.toDouble()
    return left == right
}

fun parseFloat(text: String?): Number {
    // The pattern has no Infinity, so parseFloat("Infinity") gives NaN here where JS gives
    // Infinity.
    val match = Regex("^\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find(text ?: "") ?: return Double.NaN
    return match.value.trim().toDouble()
}

/**
 * Null counts as NaN here, while JS isNaN(null) is false because null converts to 0.
 */
fun isNaN(value: Number?): Boolean = value == null || value.toDouble().isNaN()

object UTSNumber {
    fun isFinite(value: Any?): Boolean = value is Number && value.toDouble().isFinite()
}

private fun formatNumber(value: Number, radix: Int): String {
    val d = value.toDouble()
    if (d.isNaN()) return "NaN"
    if (d.isInfinite()) return if (d > 0) "Infinity" else "-Infinity"
    if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e21) return java.lang.Long.toString(d.toLong(), radix)
    return if (radix == 10) d.toString() else java.lang.Long.toString(d.toLong(), radix)
}

/** JS `String(value)`, with numbers in the given radix. */
fun Any?.toString(radix: Number): String = if (this is Number) formatNumber(this, radix.toInt()) else toString_number_nullable(10)

fun Any?.toString_number_nullable(radix: Number = 10): String = when (this) {
    null -> "null"
    is Number -> formatNumber(this, radix.toInt())
    else -> toString()
}

// ---------------------------------------------------------------- strings

/** JS substring: indices are clamped and swapped, never thrown on. */
fun String.substring(start: Number, end: Number? = null): String {
    var from = start.toInt().coerceIn(0, length)
    var to = (end?.toInt() ?: length).coerceIn(0, length)
    if (from > to) { val t = from; from = to; to = t }
    return subSequence(from, to).toString()
}

fun String.split(separator: String): UTSArray<String> {
    if (separator.isEmpty()) return UTSArray(map { it.toString() })
    val parts = UTSArray<String>()
    var from = 0
    while (true) {
        val at = indexOf(separator, from)
        if (at < 0) { parts.add(substring(from, length)); return parts }
        parts.add(substring(from, at))
        from = at + separator.length
    }
}

fun resolveUTSKeyIterator(range: IntRange): Iterable<Int> = range

// ---------------------------------------------------------------- Math and Date

object Math {
    /**
     * NaN ranks highest under Double.compareTo, so min(1, NaN) gives 1 where JS gives NaN.
     */
    fun min(vararg values: Number): Number = values.minByOrNull { it.toDouble() } ?: Double.POSITIVE_INFINITY
    fun max(vararg values: Number): Number = values.maxByOrNull { it.toDouble() } ?: Double.NEGATIVE_INFINITY
    fun floor(value: Number): Number = kotlin.math.floor(value.toDouble())
    fun abs(value: Number): Number = if (value.isIntegral()) integral(kotlin.math.abs(value.toLong())) else kotlin.math.abs(value.toDouble())
    fun random(): Number = kotlin.random.Random.nextDouble()
}

open class Date {
    private val time: Long = System.currentTimeMillis()
    fun getTime(): Number = time
    companion object {
        fun now(): Number = System.currentTimeMillis()
    }
}

// ---------------------------------------------------------------- console and timers

object console {
    private fun line(values: Array<out Any?>) = values.joinToString(" ") { if (it is Throwable) Log.getStackTraceString(it) else it.toString_number_nullable(10) }
    fun log(vararg values: Any?) { Log.i("console", line(values)) }
    fun warn(vararg values: Any?) { Log.w("console", line(values)) }
    fun error(vararg values: Any?) { Log.e("console", line(values)) }
}

private val timerIds = AtomicInteger(0)
private val timers = java.util.concurrent.ConcurrentHashMap<Int, Runnable>()
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs the callback on the main thread after the delay, as the page's event loop does. */
fun setTimeout(callback: () -> Unit, timeout: Number = 0): Number {
    val id = timerIds.incrementAndGet()
    val runnable = Runnable { timers.remove(id); callback() }
    timers[id] = runnable
    mainHandler.postDelayed(runnable, timeout.toLong().coerceAtLeast(0))
    return id
}

fun clearTimeout(id: Number?) {
    if (id == null) return
    timers.remove(id.toInt())?.let { mainHandler.removeCallbacks(it) }
}

// ---------------------------------------------------------------- promises

/** A JS promise; callbacks run when it settles (at once if it already has). */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var state = 0
    private var value: Any? = null
    private val waiting = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(1, it) }, { settle(2, it) })
        } catch (error: Throwable) {
            settle(2, error)
        }
    }

    @Synchronized private fun settle(newState: Int, result: Any?) {
        if (state != 0) return
        state = newState
        value = result
        val ready = ArrayList(waiting)
        waiting.clear()
        ready.forEach { it() }
    }

    @Synchronized private fun whenSettled(block: () -> Unit) {
        if (state == 0) waiting.add(block) else block()
    }

    /**
     * Handlers run at once if the promise has settled, and a returned promise is not unwrapped; JS
     * always defers handlers and adopts a returned promise's state.
     */
    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
        whenSettled {
            @Suppress("UNCHECKED_CAST")
            if (state == 1) try { resolve(onFulfilled(value as T)) } catch (error: Throwable) { reject(error) } else reject(value)
        }
    }

    fun `catch`(onRejected: () -> Unit): UTSPromise<T> = `catch` { _: Any? -> onRejected() }

    fun `catch`(onRejected: (Any?) -> Unit): UTSPromise<T> = UTSPromise { resolve, _ ->
        whenSettled {
            @Suppress("UNCHECKED_CAST")
            if (state == 1) resolve(value as T) else onRejected(value)
        }
    }
}

// ---------------------------------------------------------------- JSON

private val skippedTypes = listOf("java.", "javax.", "kotlin.", "android.")

internal fun fieldsOf(target: Any): List<java.lang.reflect.Field> {
    val fields = ArrayList<java.lang.reflect.Field>()
    var type: Class<*>? = target.javaClass
    while (type != null && skippedTypes.none { type!!.name.startsWith(it) } && type != UTSObject::class.java) {
        for (field in type.declaredFields) {
            if (Modifier.isStatic(field.modifiers) || field.isSynthetic || field.name.contains('$')) continue
            if (type == UTSJSONObject::class.java) continue
            if (Function::class.java.isAssignableFrom(field.type) || field.type == UTSCallback::class.java) continue
            if (fields.none { it.name == field.name }) fields.add(field.also { it.isAccessible = true })
        }
        type = type.superclass
    }
    return fields
}

internal fun readField(target: Any, key: String): Any? = fieldsOf(target).firstOrNull { it.name == key }?.get(target)

internal fun writeField(target: Any, key: String, value: Any?): Boolean {
    val field = fieldsOf(target).firstOrNull { it.name == key } ?: return false
    field.set(target, value)
    return true
}

object JSON {
    fun stringify(value: Any?): String = toJson(value)?.let { if (it is String) JSONObject.quote(it) else it.toString() } ?: "undefined"

    /**
     * Integral doubles go through toLong, which saturates, so 1e300 is written as Long.MAX_VALUE,
     * where JS writes 1e+300.
     */
    private fun toJson(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is String -> value
        is Boolean -> value
        is Number -> if (value.toDouble().isFinite()) (if (value.toDouble() == kotlin.math.floor(value.toDouble())) value.toLong() else value.toDouble()) else JSONObject.NULL
        is Function<*>, is UTSCallback -> null
        is UTSJSONObject -> JSONObject().also { json ->
            value.keys().forEach { key -> toJson(value[key])?.let { json.put(key, it) } }
        }
        is kotlin.collections.Map<*, *> -> JSONObject().also { json ->
            value.forEach { (key, item) -> toJson(item)?.let { json.put(key.toString(), it) } }
        }
        is Iterable<*> -> JSONArray().also { json -> value.forEach { json.put(toJson(it) ?: JSONObject.NULL) } }
        is Array<*> -> toJson(value.toList())
        is FloatArray -> toJson(value.toList())
        is Throwable -> if (value is UTSObjectLike) fieldsJson(value) else JSONObject.quote(value.toString())
        else -> fieldsJson(value)
    }

    private fun fieldsJson(value: Any): JSONObject = JSONObject().also { json ->
        fieldsOf(value).forEach { field -> toJson(field.get(value))?.let { json.put(field.name, it) } }
    }

    /**
     * org.json's tokenizer is lenient and reads only the first value, so "1 2" gives 1 here, where
     * JS JSON.parse throws.
     */
    fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

    fun parseObject(text: String): UTSJSONObject? = parse(text) as? UTSJSONObject

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> UTSJSONObject().also { target -> value.keys().forEach { target.values[it] = fromJson(value.get(it)) } }
        is JSONArray -> UTSArray<Any?>().also { target -> for (i in 0 until value.length()) target.add(fromJson(value.get(i))) }
        is Long -> integral(value)
        else -> value
    }
}

/** Marks error objects that serialise their fields, as the runtime's UniError does. */
interface UTSObjectLike
