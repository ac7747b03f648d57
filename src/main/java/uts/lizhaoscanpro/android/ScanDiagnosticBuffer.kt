/*
 * Keeps a bounded, per-session diagnostic log in memory, capped by entry count and UTF-8 byte
 * size. begin starts a session and returns its token, append adds timestamped lines only while
 * that session is current and open, close writes a final line and stops intake, and clear drops
 * everything. Up to six lines flagged as retained go into a separate list that is never evicted.
 * Ordinary lines are evicted oldest first. snapshot prints the retained lines ahead of the
 * ordinary ones.
 */
package uts.lizhaoscanpro.android

import java.util.ArrayDeque

internal class ScanDiagnosticBuffer(
  private val maxEntries: Int = 320,
  private val maxBytes: Int = 64 * 1024,
  private val maxLineCharacters: Int = 1200
) {
  init {
    // The line cap may be at most a quarter of the byte budget, so even a full-length line leaves
    // room for several others.
    require(maxEntries >= 8 && maxBytes >= 1024 && maxLineCharacters in 64..(maxBytes / 4))
  }

  data class Session(val token: Long, val startedAt: Long)

  private val entries = ArrayDeque<String>()
  private val metadata = ArrayDeque<String>()
  private var bytes = 0
  private var metadataBytes = 0
  private var dropped = 0L
  private var accepting = false
  private var generation = 0L
  private var current: Session? = null

  /**
   * Raising generation makes each new Session unequal to every earlier one, so appends from a
   * stale session are rejected.
   */
  @Synchronized fun begin(now: Long): Session {
    generation++
    entries.clear()
    metadata.clear()
    bytes = 0
    metadataBytes = 0
    dropped = 0L
    accepting = true
    return Session(generation, now).also { current = it }
  }

  @Synchronized fun append(session: Session, now: Long, event: String, detail: String = "", retain: Boolean = false): Boolean {
    if (!accepting || current != session) return false
    val elapsed = (now - session.startedAt).coerceAtLeast(0L)
    val sanitized = "+${elapsed}ms $event $detail".map { if (it.isISOControl()) ' ' else it }.joinToString("")
    // The divisor 3 bounds UTF-8 bytes per character, so the line fits the remaining budget; with
    // the defaults, (65536 − 257 − 0) / 3 = 21759, so the 1200-character cap wins.
    val line = sanitized.take(minOf(maxLineCharacters, (maxBytes - 257 - metadataBytes) / 3))
    val lineBytes = line.toByteArray(Charsets.UTF_8).size + 1
    // Retained lines are never evicted; at most 6 of them, within a third of the byte budget.
    val keepAsMetadata = retain && metadata.size < 6 && metadataBytes + lineBytes <= maxBytes / 3
    // Evicts before adding and keeps 256 bytes of the budget free; the loop stops once no ordinary
    // entries remain.
    while (entries.isNotEmpty() && (entries.size + metadata.size >= maxEntries || bytes + lineBytes > maxBytes - 256)) {
      bytes -= entries.removeFirst().toByteArray(Charsets.UTF_8).size + 1
      dropped++
    }
    if (keepAsMetadata) {
      metadata.addLast(line)
      metadataBytes += lineBytes
    } else entries.addLast(line)
    // bytes counts both retained and ordinary lines, each plus one byte for its newline.
    bytes += lineBytes
    return true
  }

  @Synchronized fun close(session: Session, now: Long) {
    if (accepting && current == session) {
      // The closing line must be written before accepting is cleared, because append refuses lines
      // once intake stops.
      append(session, now, "会话关闭", "日志已保留", retain = false)
      accepting = false
    }
  }

  @Synchronized fun clear() {
    generation++
    current = null
    entries.clear()
    metadata.clear()
    bytes = 0
    metadataBytes = 0
    dropped = 0L
    accepting = false
  }

  @Synchronized fun snapshot(): String {
    if (entries.isEmpty() && metadata.isEmpty()) return ""
    return "扫码诊断日志（仅当前进程；已丢弃旧记录=" + dropped + "）\n" + (metadata + entries).joinToString("\n")
  }
}
