/*
 * Holds colours and dp sizes for a multi-code marker; the defaults give a 44 dp badge whose 22 dp
 * radius makes it round.
 */
package uts.lizhaoscanpro.android

import android.graphics.Color

internal data class ScanMultiCodeMarkerStyleResolved(
	val backgroundColor: Int = Color.parseColor("#5046EE"),
	val foregroundColor: Int = Color.parseColor("#FFFFFF"),
	val borderColor: Int = Color.parseColor("#FFFFFF"),
	val sizeDp: Float = 44f,
	val cornerRadiusDp: Float = 22f,
)
