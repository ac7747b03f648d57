/*
 * Orders scan results by area, largest first, so the biggest result sorts to the front.
 */
package uts.lizhaoscanpro.android

internal class AreaDescendingComparator : Comparator<NativeScanResult> {
  override fun compare(left: NativeScanResult, right: NativeScanResult): Int {
    return compareValues(right.area, left.area)
  }
}
