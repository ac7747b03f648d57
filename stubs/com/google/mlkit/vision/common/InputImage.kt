// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): the picture handed to the
// stand-in detector, kept as an upright luminance plane for ZXing.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.Image
import android.net.Uri
import java.io.IOException

class InputImage private constructor(
    private val width: Int,
    private val height: Int,
    private val rotationDegrees: Int,
    private val format: Int,
    private val readLuminance: () -> ByteArray
) {
    fun getWidth(): Int = width
    fun getHeight(): Int = height
    fun getRotationDegrees(): Int = rotationDegrees
    fun getFormat(): Int = format

    /** The luminance plane rotated upright, with its width and height. */
    internal fun uprightLuminance(): Triple<ByteArray, Int, Int> {
        val source = readLuminance()
        if (rotationDegrees % 360 == 0) return Triple(source, width, height)
        // Any angle is accepted and cut to quarter turns, so 135 gives one turn; ML Kit takes only
        // 0, 90, 180 or 270 and throws otherwise.
        val turns = ((rotationDegrees / 90) % 4 + 4) % 4
        val outWidth = if (turns % 2 == 1) height else width
        val outHeight = if (turns % 2 == 1) width else height
        val out = ByteArray(source.size)
        for (y in 0 until height) for (x in 0 until width) {
            val (nx, ny) = when (turns) {
                1 -> Pair(height - 1 - y, x)
                2 -> Pair(width - 1 - x, height - 1 - y)
                else -> Pair(y, width - 1 - x)
            }
            out[ny * outWidth + nx] = source[y * width + x]
        }
        return Triple(out, outWidth, outHeight)
    }

    companion object {
        const val IMAGE_FORMAT_BITMAP = -1
        const val IMAGE_FORMAT_NV21 = 17
        const val IMAGE_FORMAT_YV12 = 842094169
        const val IMAGE_FORMAT_YUV_420_888 = 35

        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val width = bitmap.width
            val height = bitmap.height
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            return InputImage(width, height, rotationDegrees, IMAGE_FORMAT_BITMAP) {
                ByteArray(pixels.size) { i ->
                    val p = pixels[i]
                    (((p shr 16 and 0xff) * 299 + (p shr 8 and 0xff) * 587 + (p and 0xff) * 114) / 1000).toByte()
                }
            }
        }

        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("unable to decode image: $uri")
            return fromBitmap(bitmap, 0)
        }

        fun fromByteArray(bytes: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int): InputImage {
            require(format == IMAGE_FORMAT_NV21 || format == IMAGE_FORMAT_YV12) { "unsupported format $format" }
            require(bytes.size >= width * height) { "image data too short" }
            return InputImage(width, height, rotationDegrees, format) { bytes.copyOf(width * height) }
        }

        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val width = image.width
            val height = image.height
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val base = buffer.position()
            val luminance = ByteArray(width * height)
            for (y in 0 until height) for (x in 0 until width) {
                luminance[y * width + x] = buffer.get(base + y * plane.rowStride + x * plane.pixelStride)
            }
            return InputImage(width, height, rotationDegrees, IMAGE_FORMAT_YUV_420_888) { luminance }
        }
    }
}
