/*
 * Pairs an image source string with nullable width, height and tint values.
 */
package uts.lizhaoscanpro.android

internal data class UiImageSpec(
	val src: String,
	val widthDp: Int?,
	val heightDp: Int?,
	val tintColor: Int?,
)
