/*
 * Sorts scan results with the given comparator first. Ties are broken by comparing the session's
 * multi-code candidate keys, so equal results still get a stable order.
 */
package uts.lizhaoscanpro.android

internal class MultiCodeKeyComparator(
  private val thenByComparator: Comparator<NativeScanResult>,
  private val session: ScanCaptureSession
) : Comparator<NativeScanResult> {
  override fun compare(left: NativeScanResult, right: NativeScanResult): Int {
    val base = thenByComparator.compare(left, right)
    if (base != 0) return base
    return compareValues(session.multiCodeCandidateKey(left), session.multiCodeCandidateKey(right))
  }
}
