/*
 * Keeps per-path decode statistics and a delivery counter. decode updates the path's totals on
 * every call but returns a report line at most once per 1500 ms for each path. summary lists every
 * path in first-seen order.
 */
package uts.lizhaoscanpro.android

internal class ScanDiagnosticCounters {
  private data class Count(
    var total: Long = 0,
    var failures: Long = 0,
    var canceled: Long = 0,
    var candidates: Long = 0,
    var durationMs: Long = 0,
    var lastOutputAt: Long = -1L
  )
  private val paths = LinkedHashMap<String, Count>()
  private var deliveries = 0L

  @Synchronized fun decode(path: String, now: Long, elapsedMs: Long, state: String, candidates: Int): String? {
    val count = paths.getOrPut(path) { Count() }
    count.total++
    if (state == "失败") count.failures++
    if (state == "取消") count.canceled++
    count.candidates += candidates.coerceAtLeast(0)
    count.durationMs += elapsedMs.coerceAtLeast(0L)
    // With lastOutputAt = 1000, a call at 2400 returns null, while a call at 2500 reports and
    // resets the timer.
    if (count.lastOutputAt >= 0L && now - count.lastOutputAt < 1500L) return null
    count.lastOutputAt = now
    return "链路=" + path + " 状态=" + state + " 本次耗时Ms=" + elapsedMs.coerceAtLeast(0L) +
      " 候选数=" + candidates + " " + count.describe()
  }

  @Synchronized fun delivery(): Long = ++deliveries

  @Synchronized fun summary(): String = "回调交付次数=" + deliveries + " " +
    paths.entries.joinToString("; ") { it.key + ":" + it.value.describe() }

  private fun Count.describe(): String = "完成=" + total + " 失败=" + failures +
    " 取消=" + canceled + " 候选累计=" + candidates + " 平均耗时Ms=" + durationMs / total.coerceAtLeast(1L)
}
