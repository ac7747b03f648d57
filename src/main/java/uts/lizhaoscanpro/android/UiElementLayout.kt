/*
 * Holds separate container, icon and text offsets, all zero by default.
 */
package uts.lizhaoscanpro.android

internal data class UiElementLayout(
	val containerOffset: UiOffset = UiOffset(),
	val iconOffset: UiOffset = UiOffset(),
	val textOffset: UiOffset = UiOffset(),
)
