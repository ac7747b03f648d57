/*
 * Wraps a camera frame with a manual reference count so several holders can share it, and closes
 * the underlying image only when the last holder releases it. save turns the frame into a JPEG,
 * either directly for JPEG frames or by repacking YUV_420_888 planes into NV21 first. It then
 * decodes the JPEG, rotates it upright by the frame's rotation degrees and writes it to a temp
 * file in the app cache. The creator's hold and each retain must be paired with one release. save
 * must run before the final release, because closing the image invalidates its planes.
 */
package uts.lizhaoscanpro.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal class ScanSuccessFrame(val image: ImageProxy) {
	/**
	 * Starts at 1 for the creator's hold; once it reaches 0 the image is closed and retain refuses
	 * further holds.
	 */
	private val references = AtomicInteger(1)

	fun retain(): ScanSuccessFrame {
		// A compare-and-set loop, so a retain racing with the last release cannot revive a count
		// that has already reached 0.
		while (true) {
			val current = references.get()
			if (current <= 0) {
				throw IllegalStateException("扫码原帧已释放")
			}
			if (references.compareAndSet(current, current + 1)) {
				return this
			}
		}
	}

	fun release() {
		// Only the exact step to 0 closes the image; extra releases push the count negative and do
		// nothing.
		if (references.decrementAndGet() == 0) {
			try {
				image.close()
			} catch (error: Throwable) {
				Log.w("lizhao-scan-pro", "识别原帧释放失败：${error.message}")
			}
		}
	}

	fun save(context: Context): ScanSuccessImage {
		var bitmap: Bitmap? = null
		var outputFile: File? = null
		try {
			val jpegBytes = when {
				image.format == ImageFormat.JPEG -> {
					if (image.planes.size != 1) {
						throw IllegalArgumentException("扫码 JPEG 原帧平面无效")
					}
					// duplicate gives an independent position, so reading here leaves the plane
					// buffer's own position untouched.
					val buffer = image.planes[0].buffer.duplicate()
					if (!buffer.hasRemaining()) {
						throw IllegalArgumentException("扫码 JPEG 原帧为空")
					}
					ByteArray(buffer.remaining()).also(buffer::get)
				}
				image.format == ImageFormat.YUV_420_888 && image.planes.size == 3 -> {
					val width = image.width
					val height = image.height
					// Odd sizes are rejected because the chroma planes are halved; for example,
					// width 4 and height 2 give a 12-byte NV21 array.
					if (width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0) {
						throw IllegalArgumentException("扫码原帧尺寸无效")
					}
					yuvToJpeg(width, height)
				}
				else -> throw IllegalArgumentException("扫码原帧格式不支持")
			}
			bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
				?: throw IllegalStateException("扫码原帧解码失败")
			val rotation = image.imageInfo.rotationDegrees
			if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
				throw IllegalArgumentException("扫码原帧方向无效")
			}
			if (rotation != 0) {
				val matrix = Matrix()
				matrix.postRotate(rotation.toFloat())
				val rotated = Bitmap.createBitmap(
					bitmap!!,
					0,
					0,
					bitmap!!.width,
					bitmap!!.height,
					matrix,
					true
				)
				// createBitmap may return the same bitmap, and recycling it in that case would
				// destroy the result.
				if (rotated !== bitmap) {
					bitmap!!.recycle()
					bitmap = rotated
				}
			}
			val cacheDir = context.getCacheDir()
			val file = File.createTempFile("scan-success-", ".jpg", cacheDir)
			outputFile = file
			file.outputStream().use { output ->
				if (!bitmap!!.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
					throw IllegalStateException("扫码图片编码失败")
				}
				output.flush()
			}
			if (file.length() <= 0L) {
				throw IllegalStateException("扫码图片文件为空")
			}
			val result = ScanSuccessImage(file, bitmap!!.width, bitmap!!.height)
			if (!bitmap!!.isRecycled) {
				bitmap!!.recycle()
			}
			return result
		} catch (error: Throwable) {
			if (bitmap != null) {
				if (!bitmap!!.isRecycled) {
					bitmap!!.recycle()
				}
			}
			if (outputFile != null) {
				outputFile!!.delete()
			}
			throw error
		}
	}

	private fun yuvToJpeg(width: Int, height: Int): ByteArray {
		val frameSize = width * height
		val nv21 = ByteArray(frameSize * 3 / 2)
		for (planeIndex in 0 until 3) {
			val plane = image.planes[planeIndex]
			val buffer = plane.buffer.duplicate()
			val basePosition = buffer.position()
			val planeWidth = if (planeIndex == 0) width else width / 2
			val planeHeight = if (planeIndex == 0) height else height / 2
			for (row in 0 until planeHeight) {
				for (column in 0 until planeWidth) {
					val sourceIndex = basePosition +
						row * plane.rowStride +
						column * plane.pixelStride
					if (sourceIndex >= buffer.limit()) {
						throw IllegalArgumentException("扫码原帧平面数据不完整")
					}
					// NV21 layout: Y plane first, then interleaved V/U pairs (V at even, U at odd offsets)
					val target = if (planeIndex == 0) {
						row * width + column
					} else {
						// Each chroma row fills width bytes of V/U pairs; for width 4, U at row 0,
						// column 1 lands at 8 + 2 + 1 = 11.
						frameSize + row * width + column * 2 + if (planeIndex == 1) 1 else 0
					}
					nv21[target] = buffer.get(sourceIndex)
				}
			}
		}
		return ByteArrayOutputStream().use { output ->
			val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
			if (!yuvImage.compressToJpeg(Rect(0, 0, width, height), 95, output)) {
				throw IllegalStateException("扫码原帧转换失败")
			}
			output.toByteArray()
		}
	}
}
