/*
 * Stores an x and y offset as floats, both zero unless given.
 */
package uts.lizhaoscanpro.android

internal data class UiOffset(
	val x: Float = 0f,
	val y: Float = 0f,
)
