/*
 * Groups six integers, including layout width and height, into one value compared field by field.
 */
package uts.lizhaoscanpro.android

data class HighResolutionGeneration(
    val fallback: Int,
    val zoom: Int,
    val binding: Int,
    val layoutWidth: Int,
    val layoutHeight: Int,
    val rotation: Int,
)
