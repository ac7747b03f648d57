/*
 * Holds the saved JPEG file together with its rotated pixel width and height.
 */
package uts.lizhaoscanpro.android

import java.io.File

internal data class ScanSuccessImage(val file: File, val width: Int, val height: Int)
