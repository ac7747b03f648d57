/*
 * Records every callback invocation, from any thread, in arrival order so a test can later read
 * the record back filtered by callback name.
 */
package host

import io.dcloud.uts.UTSCallback

/** The page's JS callbacks: each call is recorded as (name, first argument). */
class Calls {
    val seen = java.util.Collections.synchronizedList(ArrayList<Pair<String, Any?>>())

    fun callback(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            seen.add(name to args.firstOrNull())
            return null
        }
    }

    /**
     * The lock is held while copying, because iterating a synchronizedList requires the caller to
     * hold its monitor.
     */
    fun of(name: String): List<Any?> = synchronized(seen) { seen.filter { it.first == name }.map { it.second } }

    fun names(): List<String> = synchronized(seen) { seen.map { it.first } }
}
