/*
 * Works out crop rectangles around detected codes and maps corner points between preview and
 * upright frames. Corners are eight floats, four x,y pairs, which corners() writes clockwise from
 * top-left. bounds turns them into a pixel-aligned box, paddedCrop widens that box for a closer
 * scan, and independent decides whether a candidate lies apart from codes already decoded.
 * previewToUpright and uprightToPreview apply the inverse and forward mapping with a quarter-turn
 * rotation between them.
 */
package uts.lizhaoscanpro.android

import android.graphics.Matrix
import android.graphics.Rect
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object ScanMultiCodeCropPolicy {
	const val MAX_PIXELS = 4_000_000L
	const val MAX_AGE_MS = 750L
	fun bounds(corners: FloatArray, width: Int, height: Int): Rect? {
		// The negated test is true for NaN and infinities, so any non-finite value rejects the
		// input.
		if (corners.size != 8 || width <= 0 || height <= 0 || corners.any { !(abs(it) <= Float.MAX_VALUE) }) return null
		val xs = listOf(corners[0], corners[2], corners[4], corners[6])
		val ys = listOf(corners[1], corners[3], corners[5], corners[7])
		// Every point must lie inside the image; the edges themselves count as inside.
		if (xs.any { it < 0f || it > width } || ys.any { it < 0f || it > height }) return null
		val left = xs.minOrNull()!!
		val right = xs.maxOrNull()!!
		val top = ys.minOrNull()!!
		val bottom = ys.maxOrNull()!!
		if (right - left < 8f || bottom - top < 8f) return null
		// Rounding outward with floor and ceil keeps every corner within the rect.
		return Rect(floor(left.toDouble()).toInt(), floor(top.toDouble()).toInt(), ceil(right.toDouble()).toInt(), ceil(bottom.toDouble()).toInt())
	}
	fun paddedCrop(corners: FloatArray, width: Int, height: Int): Rect? {
		val base = bounds(corners, width, height) ?: return null
		val ratio = base.width().toFloat() / base.height()
		// Only near-square boxes pass; a 100×200 box gives 0.5 and is rejected.
		if (ratio !in 0.55f..1.8f) return null
		val padX = ceil(base.width() * 0.2).toInt()
		val padY = ceil(base.height() * 0.2).toInt()
		// A 100×100 box at (200,200) gets 20 px on each side, giving (180,180,320,320), then is
		// clamped to the image.
		val padded = Rect(max(0, base.left - padX), max(0, base.top - padY), min(width, base.right + padX), min(height, base.bottom + padY))
		val area = padded.width().toLong() * padded.height()
		// Skip crops that are too large or cover most of the frame anyway.
		return if (area > MAX_PIXELS || area >= width.toLong() * height * 0.8) null else padded
	}
	fun corners(box: Rect) = floatArrayOf(
		box.left.toFloat(), box.top.toFloat(),
		box.right.toFloat(), box.top.toFloat(),
		box.right.toFloat(), box.bottom.toFloat(),
		box.left.toFloat(), box.bottom.toFloat(),
	)
	/**
	 * The matrix must be finite and invertible; preview points are pulled back into raw sensor
	 * coordinates before rotating.
	 */
	fun previewToUpright(corners: FloatArray, mapping: Matrix, rawWidth: Int, rawHeight: Int, rotation: Int): FloatArray? {
		if (corners.size != 8 || rotation !in listOf(0, 90, 180, 270)) return null
		val values = FloatArray(9)
		mapping.getValues(values)
		if (values.any { !(abs(it) <= Float.MAX_VALUE) }) return null
		val inverse = Matrix()
		if (!mapping.invert(inverse)) return null
		val oriented = corners.copyOf()
		inverse.mapPoints(oriented)
		// Rotate raw sensor coordinates into the upright frame.
		val upright = FloatArray(oriented.size)
		for (i in oriented.indices step 2) {
			val x = oriented[i]; val y = oriented[i + 1]
			// At 90, raw (x,y) becomes (rawHeight−y, x); with rawHeight 480, raw (0,0) becomes
			// (480,0).
			upright[i] = when (rotation) { 90 -> rawHeight - y; 180 -> rawWidth - x; 270 -> y; else -> x }
			upright[i + 1] = when (rotation) { 90 -> x; 180 -> rawHeight - y; 270 -> rawWidth - x; else -> y }
		}
		return upright.takeIf { it.all { value -> abs(value) <= Float.MAX_VALUE } }
	}
	fun uprightToPreview(corners: FloatArray, mapping: Matrix, rawWidth: Int, rawHeight: Int, rotation: Int): FloatArray? {
		if (corners.size != 8 || rotation !in listOf(0, 90, 180, 270)) return null
		// Rotate upright coordinates back into the raw sensor frame.
		val oriented = FloatArray(corners.size)
		for (i in oriented.indices step 2) {
			val x = corners[i]; val y = corners[i + 1]
			// Undoes previewToUpright's rotation case by case; at 90 with rawHeight 480, upright
			// (480,0) returns to raw (0,0).
			oriented[i] = when (rotation) { 90 -> y; 180 -> rawWidth - x; 270 -> rawWidth - y; else -> x }
			oriented[i + 1] = when (rotation) { 90 -> rawHeight - x; 180 -> rawHeight - y; 270 -> x; else -> y }
		}
		// mapPoints overwrites the array in place, so it is a fresh buffer.
		mapping.mapPoints(oriented)
		return oriented.takeIf { it.all { value -> abs(value) <= Float.MAX_VALUE } }
	}
	/**
	 * Returns false for an empty decoded list, so at least one decoded code is needed.
	 */
	fun independent(candidate: FloatArray, decoded: List<FloatArray>): Boolean {
		if (candidate.size != 8 || candidate.any { !(abs(it) <= Float.MAX_VALUE) } || decoded.isEmpty()) return false
		val c = independentEdges(candidate)
		if (c[2] <= c[0] || c[3] <= c[1]) return false
		// The candidate must neither overlap nor sit close to the centre of any decoded code.
		for (d in decoded) {
			if (d.size != 8 || d.any { !(abs(it) <= Float.MAX_VALUE) }) return false
			val e = independentEdges(d)
			val dx = (c[0] + c[2] - e[0] - e[2]) / 2f
			val dy = (c[1] + c[3] - e[1] - e[3]) / 2f
			// Scaled by the largest side of either box; a 20 px candidate next to a 200 px code
			// needs more than 120 px between centres, so one just outside its edge at about 110 px
			// is rejected.
			val threshold = maxOf(c[2] - c[0], c[3] - c[1], e[2] - e[0], e[3] - e[1]) * 0.6f
			val overlaps = min(c[2], e[2]) > max(c[0], e[0]) && min(c[3], e[3]) > max(c[1], e[1])
			// The negated comparison also rejects a NaN distance.
			if (overlaps || !(dx * dx + dy * dy > threshold * threshold)) return false
		}
		return true
	}
	/**
	 * Returns minX, minY, maxX, maxY in that order.
	 */
	private fun independentEdges(points: FloatArray): List<Float> {
		val xs = listOf(points[0], points[2], points[4], points[6])
		val ys = listOf(points[1], points[3], points[5], points[7])
		return listOf(xs.minOrNull()!!, ys.minOrNull()!!, xs.maxOrNull()!!, ys.maxOrNull()!!)
	}
}
