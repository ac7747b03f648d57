/*
 * Holds one element layout each for close, album, continuous, torch and tip, all defaulting to
 * zero offsets.
 */
package uts.lizhaoscanpro.android

internal data class UiLayoutConfig(
	val close: UiElementLayout = UiElementLayout(),
	val album: UiElementLayout = UiElementLayout(),
	val continuous: UiElementLayout = UiElementLayout(),
	val torch: UiElementLayout = UiElementLayout(),
	val tip: UiElementLayout = UiElementLayout(),
)
