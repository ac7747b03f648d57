package uts.lizhaoscanpro.android

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors

private const val ANDROID_DIAGNOSTIC_REVISION = "20260929-r1"
private const val ANDROID_BUILD_TAG = "example-scan-pro/android@1.0.82"
private const val CAMERA_EXECUTOR_SHUTDOWN_DELAY_MS = 2_500L
private const val RESULTS_FIELD_SEPARATOR = '\u001E'
private const val RESULTS_ITEM_SEPARATOR = '\u001F'

/**
 * Task results only carry Exception, so other Throwables such as Errors are wrapped, keeping the
 * original as the cause.
 */
internal fun toTaskException(error: Throwable): Exception {
	return when (error) {
		is Exception -> error
		else -> RuntimeException(error.message ?: "扫码任务执行失败", error)
	}
}

/** 中文注释：格式名到 ML Kit 数值位掩码的映射。 */
internal fun toMlKitFormatValue(formatName: String): Int? {
	return when (formatName) {
		"qrCode" -> Barcode.FORMAT_QR_CODE
		"code39" -> Barcode.FORMAT_CODE_39
		"code93" -> Barcode.FORMAT_CODE_93
		"code128" -> Barcode.FORMAT_CODE_128
		"dataMatrix" -> Barcode.FORMAT_DATA_MATRIX
		"ean8" -> Barcode.FORMAT_EAN_8
		"ean13" -> Barcode.FORMAT_EAN_13
		"itf" -> Barcode.FORMAT_ITF
		"upcA" -> Barcode.FORMAT_UPC_A
		"upcE" -> 0x400
		"pdf417" -> Barcode.FORMAT_PDF417
		"aztec" -> Barcode.FORMAT_AZTEC
		"codabar" -> Barcode.FORMAT_CODABAR
		else -> null
	}
}

private const val INVALID_REQUESTED_FORMAT = "__invalid__"

private fun normalizeRequestedFormatName(formatName: String): String? {
	val normalized = formatName.trim()
	if (normalized.isBlank() || normalized == "all") {
		return null
	}
	return if (toMlKitFormatValue(normalized) != null) normalized else INVALID_REQUESTED_FORMAT
}

/** 中文注释：解析逗号分隔的格式列表；只要含非法格式，就只返回非法标记。 */
internal fun parseRequestedFormats(formatsCsv: String): Set<String> {
	val formats = formatsCsv
		.split(",")
		.mapNotNull(::normalizeRequestedFormatName)
		.toSet()
	// A single unknown entry turns the whole request into the invalid marker, so a typo never
	// silently narrows the formats. For example, "qrCode, foo" gives {"__invalid__"}. Blank and
	// "all" entries are dropped, so "all,qrCode" gives {"qrCode"}, and "" gives the empty set,
	// which means every format.
	return if (INVALID_REQUESTED_FORMAT in formats) {
		setOf(INVALID_REQUESTED_FORMAT)
	} else {
		formats
		}
}

internal fun isInvalidRequestedFormats(formats: Set<String>): Boolean = INVALID_REQUESTED_FORMAT in formats

private fun toFormatNameByRawValue(format: Int): String {
	return when (format) {
		Barcode.FORMAT_QR_CODE -> "qrCode"
		Barcode.FORMAT_CODE_39 -> "code39"
		Barcode.FORMAT_CODE_93 -> "code93"
		Barcode.FORMAT_CODE_128 -> "code128"
		Barcode.FORMAT_DATA_MATRIX -> "dataMatrix"
		Barcode.FORMAT_EAN_8 -> "ean8"
		Barcode.FORMAT_EAN_13 -> "ean13"
		Barcode.FORMAT_ITF -> "itf"
		Barcode.FORMAT_UPC_A -> "upcA"
		0x400 -> "upcE"
		Barcode.FORMAT_PDF417 -> "pdf417"
		Barcode.FORMAT_AZTEC -> "aztec"
		Barcode.FORMAT_CODABAR -> "codabar"
		else -> "all"
	}
}

/** 中文注释：Code 128 的原始值去掉 `]C1` 前缀。 */
internal fun normalizeBarcodeValue(rawValue: String, formatName: String): String {
	// Only Code 128 values lose the three-character prefix, so "]C1012345" becomes "012345".
	return if (formatName == "code128" && rawValue.startsWith("]C1")) {
		rawValue.substring(3)
	} else {
		rawValue
	}
}

internal fun buildBarcodeScannerForFormats(formats: Set<String>): BarcodeScanner {
	// An invalid request still gets an all-format client, but selectAlbumBarcodeResults and
	// requestedLinearBarcodeFormats reject every result for it.
	if (formats.isEmpty() || isInvalidRequestedFormats(formats)) {
		return BarcodeScanning.getClient()
	}

	// Every name must map to an ML Kit value. If none did, first() would throw
	// NoSuchElementException; parseRequestedFormats only lets valid names through.
	val formatValues = formats.mapNotNull { toMlKitFormatValue(it) }.distinct()
	val first = formatValues.first()
	val rest = formatValues.drop(1).toIntArray()
	val builder = BarcodeScannerOptions.Builder()
	if (rest.isNotEmpty()) {
		builder.setBarcodeFormats(first, *rest)
	} else {
		builder.setBarcodeFormats(first)
	}
	return BarcodeScanning.getClient(builder.build())
}

/** 中文注释：按请求格式和最小长度过滤条码，排序后返回首个或全部结果。 */
internal fun selectAlbumBarcodeResults(
	barcodes: List<Barcode>,
	requestedFormats: Set<String>,
	minBarcodeLength: Int,
	returnAllResults: Boolean
): List<NativeScanResult> {
	val results = mutableListOf<NativeScanResult>()
	for (barcode in barcodes) {
		// Blank raw values are skipped; the elvis below only narrows the type for the compiler.
		if (barcode.rawValue.isNullOrBlank()) {
			continue
		}
		val formatName = toFormatNameByRawValue(barcode.format)
		val rawValue = barcode.rawValue ?: continue
		val value = normalizeBarcodeValue(rawValue, formatName)
		if (
			value.isBlank() ||
			isInvalidRequestedFormats(requestedFormats) ||
			(requestedFormats.isNotEmpty() && formatName !in requestedFormats) ||
			!passesLengthFilter(value, formatName, minBarcodeLength)
		) {
			continue
		}
		val area = barcode.boundingBox?.let { it.width() * it.height() } ?: 0
		results.add(NativeScanResult(value, formatName, formatName, area))
	}
	if (results.isEmpty()) {
		return emptyList()
	}
	sortBarcodeResults(results)
	if (!returnAllResults) {
		// Single-result mode returns the best entry after sorting.
		return listOf(results.first())
	}
	return results
}

private val LINEAR_FALLBACK_CONFIRMATION_REVISION = "20260908"
private const val LINEAR_FALLBACK_CONFIRM_HITS = 2
private const val LINEAR_FALLBACK_CONFIRM_MAX_MS = 1_400L
private const val LINEAR_FALLBACK_HISTORY_MAX_MS = 4_500L
private const val LINEAR_FALLBACK_FAST_RETRY_WINDOW_MS = 1_500L
private const val LINEAR_FALLBACK_FAST_RETRY_INTERVAL_MS = 200L
private const val LINEAR_FALLBACK_FAST_RETRY_BUDGET = 2
private const val ORDINARY_LINEAR_CONFIRMATION_REVISION = "20260908-3"
private const val ORDINARY_LINEAR_HISTORY_MAX_MS = 4_500L
private const val LINEAR_BARCODE_FALLBACK_MIN_INTERVAL_MS = 650L
private const val LINEAR_BARCODE_FALLBACK_SCALE = 2f
private const val LINEAR_BARCODE_FALLBACK_INPUT_MAX_EDGE = 1024
private const val LINEAR_BARCODE_FALLBACK_MAX_EDGE = 2048
private const val DATA_MATRIX_CROP_PADDING_RATIO = 0.12f
private const val DATA_MATRIX_FALLBACK_MIN_INTERVAL_MS = 450L
private const val DEFAULT_MULTI_CODE_DETECTION_WAIT_MS = 500L
private const val MIN_MULTI_CODE_DETECTION_WAIT_MS = 200L
private const val MAX_MULTI_CODE_DETECTION_WAIT_MS = 1_500L
private const val FULL_SCREEN_MULTI_CODE_DETECTION_WAIT_MS = 3_000L
private const val FULL_SCREEN_MULTI_CODE_POTENTIAL_WAIT_MS = 3_000L
private const val MULTI_CODE_HIGH_RESOLUTION_GRACE_MS = 1_500L
private const val MULTI_CODE_HIGH_RESOLUTION_RETRY_GRACE_MS = 1_500L
private const val MULTI_CODE_HIGH_RESOLUTION_FOCUS_WAIT_MS = 350L
private const val MAX_MULTI_CODE_HIGH_RESOLUTION_ATTEMPTS = 2
private const val MULTI_CODE_SELECTION_REQUIRED_HITS = 2
private const val MULTI_CODE_SELECTION_STALE_MS = 350L
private const val MULTI_CODE_SELECTION_TOUCH_TARGET_DP = 44
private const val DEFAULT_MULTI_CODE_MARKER_BACKGROUND_COLOR = "#5046EE"
private const val DEFAULT_MULTI_CODE_MARKER_FOREGROUND_COLOR = "#FFFFFF"
private const val DEFAULT_MULTI_CODE_MARKER_BORDER_COLOR = "#FFFFFF"
private const val EMBEDDED_MULTI_CODE_DIAGNOSTICS_MIN_INTERVAL_MS = 350L
private const val EMBEDDED_MULTI_CODE_DIAGNOSTICS_SAME_SIGNATURE_INTERVAL_MS = 1_500L
/**
 * Only #RRGGBB or #AARRGGBB is accepted. Named colors allowed by Color.parseColor are rejected.
 */
private val STRICT_UI_COLOR_PATTERN = Regex("^#[0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?$")
/**
 * This holds the same nine names as isLinearBarcodeFormat; keep them in step so fallback and
 * sorting agree.
 */
private val LINEAR_BARCODE_FORMAT_NAMES = setOf(
	"codabar",
	"code39",
	"code93",
	"code128",
	"ean8",
	"ean13",
	"itf",
	"upcA",
	"upcE"
)

/**
 * Anything unreadable, NaN or infinite gives 500 ms. Other values are truncated, then clamped to
 * 200..1500. For example, 50 gives 200 and 1999.9 gives 1500.
 */
internal fun normalizeMultiCodeDetectionWaitMs(value: Number?): Long {
	val raw = runCatching { value?.toDouble() }.getOrNull()
	if (raw == null || raw.isNaN() || raw.isInfinite()) {
		return DEFAULT_MULTI_CODE_DETECTION_WAIT_MS
	}
	return raw.toLong().coerceIn(MIN_MULTI_CODE_DETECTION_WAIT_MS, MAX_MULTI_CODE_DETECTION_WAIT_MS)
}

/** 中文注释：全屏多码等待时长限制在 200 到 3000 毫秒之间，非有限值返回 null。 */
internal fun normalizeFullScreenMultiCodeDetectionWaitMs(value: Number?): Long? {
	// abs() <= MAX_VALUE is false for NaN and infinities, so those give null; finite values are
	// clamped to 200..3000.
	val raw = value?.toDouble()?.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE } ?: return null
	return raw.coerceIn(
		minimumValue = MIN_MULTI_CODE_DETECTION_WAIT_MS.toDouble(),
		maximumValue = FULL_SCREEN_MULTI_CODE_DETECTION_WAIT_MS.toDouble()
	).toLong()
}

/**
 * An invalid request gets no linear fallback. An empty request means every linear format.
 */
internal fun requestedLinearBarcodeFormats(requestedFormats: Set<String>): Set<String> {
	if (isInvalidRequestedFormats(requestedFormats)) {
		return emptySet()
	}
	if (requestedFormats.isEmpty()) {
		return LINEAR_BARCODE_FORMAT_NAMES
	}

	return requestedFormats.intersect(LINEAR_BARCODE_FORMAT_NAMES)
}

/** 中文注释：判断是否存在可执行线性 fallback 的格式。 */
internal fun hasRequestedLinearBarcodeFallback(requestedFormats: Set<String>): Boolean {
	return requestedLinearBarcodeFormats(requestedFormats).isNotEmpty()
}

/** 中文注释：小尺寸长扁图（宽不小于高的 3 倍）保留完整条带，不做裁切。 */
private fun shouldPreserveAlbumLinearEdges(originalWidth: Int, originalHeight: Int): Boolean {
	// The product uses Long so that a large height cannot overflow. For example, 900x300 keeps the
	// full strip, while 1200x300 does not, because its edge is over 1024.
	return originalWidth > 0 &&
		originalHeight > 0 &&
		maxOf(originalWidth, originalHeight) <= LINEAR_BARCODE_FALLBACK_INPUT_MAX_EDGE &&
		originalWidth >= originalHeight * 3L
}

private fun albumLinearFallbackCropRect(
	bitmapWidth: Int,
	bitmapHeight: Int,
	originalWidth: Int = bitmapWidth,
	originalHeight: Int = bitmapHeight
): Rect {
	val width = bitmapWidth.coerceAtLeast(1)
	val height = bitmapHeight.coerceAtLeast(1)
	if (shouldPreserveAlbumLinearEdges(originalWidth, originalHeight)) {
		return Rect(0, 0, width, height)
	}
	// The centered crop keeps 92% of the width and 72% of the height. For 1000x800 that is 920x576
	// at (40, 112).
	val cropWidth = (width * 0.92f).toInt().coerceIn(1, width)
	val cropHeight = (height * 0.72f).toInt().coerceIn(1, height)
	val left = ((width - cropWidth) / 2).coerceAtLeast(0)
	val top = ((height - cropHeight) / 2).coerceAtLeast(0)
	return Rect(
		left,
		top,
		(left + cropWidth).coerceAtMost(width),
		(top + cropHeight).coerceAtMost(height)
	)
}

/** 中文注释：按旋转角度把亮度平面中的裁切区域复制为灰度 ARGB 像素；参数或缓冲区越界时返回 null。 */
internal fun copyLinearLumaRoi(
	buffer: ByteBuffer,
	sourceWidth: Int,
	sourceHeight: Int,
	rowStride: Int,
	pixelStride: Int,
	rotationDegrees: Int,
	crop: Rect
): IntArray? {
	if (sourceWidth <= 0 || sourceHeight <= 0 || rowStride <= 0 || pixelStride <= 0) return null
	if (rotationDegrees !in setOf(0, 90, 180, 270)) return null
	val displayWidth = if (rotationDegrees == 90 || rotationDegrees == 270) sourceHeight else sourceWidth
	val displayHeight = if (rotationDegrees == 90 || rotationDegrees == 270) sourceWidth else sourceHeight
	// The crop must lie fully inside the rotated frame and be non-empty; otherwise null is
	// returned and nothing is read.
	if (crop.left < 0 || crop.top < 0 || crop.right > displayWidth || crop.bottom > displayHeight || crop.width() <= 0 || crop.height() <= 0) return null
	val maxPixelIndex = ((sourceWidth - 1L) * pixelStride) + 1L
	val base = buffer.position().toLong()
	val maxBufferIndex = base + ((sourceHeight - 1L) * rowStride) + maxPixelIndex - 1L
	val pixels = crop.width().toLong() * crop.height().toLong()
	// The buffer bounds are checked once here so the per-pixel reads below need no checks.
	// maxPixelIndex is the byte span of one row, which must fit in rowStride. maxBufferIndex is
	// the last byte of the last row. For example, 640x480 with pixelStride 1 and rowStride 640
	// needs limit > position + 479*640 + 639. The product check keeps the IntArray size within Int
	// range.
	if (maxPixelIndex > rowStride.toLong() || maxBufferIndex >= buffer.limit().toLong() || pixels > Int.MAX_VALUE.toLong()) return null
	val out = IntArray(pixels.toInt())
	var offset = 0
	for (displayY in crop.top until crop.bottom) {
		for (displayX in crop.left until crop.right) {
			// The crop is in display (rotated) coordinates and is mapped back to the unrotated
			// luma plane. For 90, display (x, y) reads source (y, H-1-x). For 180 it reads (W-1-x,
			// H-1-y). For 270 it reads (W-1-y, x).
			val sourceX = when (rotationDegrees) {
				90 -> displayY
				180 -> sourceWidth - 1 - displayX
				270 -> sourceWidth - 1 - displayY
				else -> displayX
			}
			val sourceY = when (rotationDegrees) {
				90 -> sourceHeight - 1 - displayX
				180 -> sourceHeight - 1 - displayY
				// For 270 the source row is the display column; the let block yields displayX.
				270 -> sourceX.let { displayX }
				else -> displayY
			}
			// Offsets are taken from the buffer's current position, and absolute get() never moves
			// it, so the caller's position is left unchanged.
			val index = buffer.position() + (sourceY * rowStride) + (sourceX * pixelStride)
			val value = buffer.get(index).toInt() and 0xff
			// Each luma byte is copied into R, G and B with full alpha, giving an opaque grey ARGB
			// pixel.
			out[offset++] = (0xff shl 24) or (value shl 16) or (value shl 8) or value
		}
	}
	return out
}

internal fun buildLinearFallbackBitmap(source: Bitmap, cropRect: Rect): Bitmap {
	// The rect is clamped so at least one pixel stays inside the source; this way createBitmap
	// never gets a zero or negative size.
	val left = cropRect.left.coerceIn(0, source.width - 1)
	val top = cropRect.top.coerceIn(0, source.height - 1)
	val right = cropRect.right.coerceIn(left + 1, source.width)
	val bottom = cropRect.bottom.coerceIn(top + 1, source.height)

	val cropped = Bitmap.createBitmap(
		source,
		left,
		top,
		right - left,
		bottom - top
	)
	val longestEdge = maxOf(cropped.width, cropped.height).coerceAtLeast(1)
	// The scale is 2x, but the longest edge is capped at 2048. For a 920x576 crop, min(2,
	// 2048/920) = 2 gives 1840x1152. For a 1500-wide crop the scale is 2048/1500, about 1.365. The
	// 0.01 floor keeps the size from reaching zero.
	val scale = LINEAR_BARCODE_FALLBACK_SCALE.coerceAtMost(
		LINEAR_BARCODE_FALLBACK_MAX_EDGE.toFloat() / longestEdge.toFloat()
	).coerceAtLeast(0.01f)
	val scaledWidth = (cropped.width * scale).toInt().coerceAtLeast(1)
	val scaledHeight = (cropped.height * scale).toInt().coerceAtLeast(1)
	if (scaledWidth == cropped.width && scaledHeight == cropped.height) {
		return cropped
	}
	return try {
		Bitmap.createScaledBitmap(cropped, scaledWidth, scaledHeight, true)
	} finally {
		// createBitmap can hand back the source itself when the rect covers the whole immutable
		// bitmap, so only a distinct intermediate crop is recycled. The source stays owned by the
		// caller.
		if (cropped !== source && !cropped.isRecycled) {
			cropped.recycle()
		}
	}
}

private fun decodeSampledAlbumLinearFallbackBitmap(
	activity: Activity,
	uri: Uri
): Bitmap? {
	val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
	// The first pass reads only the bounds. The stream is opened again below because the first
	// decode consumes it.
	activity.contentResolver.openInputStream(uri)?.use { input ->
		BitmapFactory.decodeStream(input, null, bounds)
	}
	// An unreadable or missing image leaves the size non-positive, and that yields null, which
	// becomes an empty result.
	if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
		return null
	}

	// The sample size doubles until the estimated centered crop fits 1024 px. For a 4000x3000
	// image the crop is about 3680x2160; 3680/4 = 920, so the sample size is 4.
	val croppedWidth = bounds.outWidth * 0.92f
	val croppedHeight = bounds.outHeight * 0.72f
	val longestEdge = maxOf(croppedWidth, croppedHeight)
	var sampleSize = 1
	while (longestEdge / sampleSize > LINEAR_BARCODE_FALLBACK_INPUT_MAX_EDGE) {
		sampleSize *= 2
	}

	val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
	val sampled = activity.contentResolver.openInputStream(uri)?.use { input ->
		BitmapFactory.decodeStream(input, null, options)
	} ?: return null
	val cropRect = albumLinearFallbackCropRect(
		sampled.width,
		sampled.height,
		bounds.outWidth,
		bounds.outHeight
	)
	val mode = if (shouldPreserveAlbumLinearEdges(bounds.outWidth, bounds.outHeight)) "full-strip" else "centered"
	val fallback = try {
		buildLinearFallbackBitmap(sampled, cropRect)
	} catch (error: Throwable) {
		if (!sampled.isRecycled) {
			sampled.recycle()
		}
		throw error
	}
	// The sampled bitmap is freed unless buildLinearFallbackBitmap returned it unchanged.
	if (fallback !== sampled && !sampled.isRecycled) {
		sampled.recycle()
	}
	Log.d(
		"ScanCaptureNative",
		"androidAlbumLinearFallback：original=${bounds.outWidth}x${bounds.outHeight},mode=$mode,sample=$sampleSize,crop=${cropRect.width()}x${cropRect.height()},scaled=${fallback.width}x${fallback.height}"
	)
	return fallback
}

/**
 * 中文注释：相册线性条码回退：在后台线程解码采样并裁切的位图，再用只含线性格式的扫描器识别，
 * 最后按请求格式、最小长度和结果数量要求筛选。
 */
internal fun decodeAlbumLinearBarcodeFallback(
	activity: Activity,
	uri: Uri,
	requestedFormats: Set<String>,
	minBarcodeLength: Int,
	returnAllResults: Boolean,
	mlKitExecutor: Executor
): Task<List<NativeScanResult>> {
	val requestedLinearFormats = requestedLinearBarcodeFormats(requestedFormats)
	if (requestedLinearFormats.isEmpty()) {
		return Tasks.forResult(emptyList())
	}

	// Each call gets its own decode thread; it is shut down once the whole chain completes,
	// whether it succeeds or fails.
	val bitmapExecutor = Executors.newSingleThreadExecutor()
	val decodeInput = TaskCompletionSource<Bitmap?>()
	try {
		bitmapExecutor.execute {
			try {
				decodeInput.setResult(
					decodeSampledAlbumLinearFallbackBitmap(activity, uri)
				)
			} catch (error: Throwable) {
				decodeInput.setException(toTaskException(error))
			}
		}
	} catch (error: Throwable) {
		decodeInput.setException(toTaskException(error))
	}
	return decodeInput.task
		.continueWithTask(mlKitExecutor) { prepareTask ->
			if (!prepareTask.isSuccessful) {
				throw prepareTask.exception ?: RuntimeException("album linear fallback prepare failed")
			}
			// A null bitmap, meaning the image could not be read, resolves to an empty list rather
			// than a failure.
			val fallbackBitmap = prepareTask.result ?: return@continueWithTask Tasks.forResult(emptyList())
			val scanner = try {
				buildBarcodeScannerForFormats(requestedLinearFormats)
			} catch (error: Throwable) {
				if (!fallbackBitmap.isRecycled) {
					fallbackBitmap.recycle()
				}
				return@continueWithTask Tasks.forException(toTaskException(error))
			}
			val barcodeTask = try {
				scanner.process(InputImage.fromBitmap(fallbackBitmap, 0))
			} catch (error: Throwable) {
				try { scanner.close() } catch (_: Throwable) {}
				if (!fallbackBitmap.isRecycled) {
					fallbackBitmap.recycle()
				}
				return@continueWithTask Tasks.forException(toTaskException(error))
			}
			// The scanner and bitmap are released before the outcome is checked, so they are freed
			// on both success and failure.
			barcodeTask.continueWith(mlKitExecutor) { fallbackTask ->
				try { scanner.close() } catch (_: Throwable) {}
				if (!fallbackBitmap.isRecycled) {
					fallbackBitmap.recycle()
				}
				if (!fallbackTask.isSuccessful) {
					throw fallbackTask.exception ?: RuntimeException("album linear fallback decode failed")
				}
				// Filtering uses the full request; the scanner only reports linear formats, so the
				// effect matches the linear subset.
				selectAlbumBarcodeResults(
					barcodes = fallbackTask.result ?: emptyList(),
					requestedFormats = requestedFormats,
					minBarcodeLength = minBarcodeLength,
					returnAllResults = returnAllResults
				)
			}
		}
		.addOnCompleteListener(mlKitExecutor) {
			bitmapExecutor.shutdown()
		}
}

/**
 * Separator characters inside a value become spaces. This changes the value, but it keeps the item
 * and field count intact.
 */
private fun sanitizePayloadField(value: String): String {
	return value
		.replace(RESULTS_ITEM_SEPARATOR.toString(), " ")
		.replace(RESULTS_FIELD_SEPARATOR.toString(), " ")
}

/**
 * 中文注释：把结果编码为分隔符字符串，每项依次为 value、format、rawType。
 */
internal fun encodeNativeResultsPayload(results: List<NativeScanResult>): String? {
	// An empty list gives null, not an empty string, so callers can tell "no result" apart.
	if (results.isEmpty()) {
		return null
	}

	// Items are joined by RESULTS_ITEM_SEPARATOR and fields by RESULTS_FIELD_SEPARATOR. Both are
	// control characters that sanitizePayloadField strips from each field, so a value can never
	// split the payload.
	return buildString {
		results.forEachIndexed { index, result ->
			if (index > 0) {
				append(RESULTS_ITEM_SEPARATOR)
			}

			append(sanitizePayloadField(result.value))
			append(RESULTS_FIELD_SEPARATOR)
			append(sanitizePayloadField(result.formatName))
			append(RESULTS_FIELD_SEPARATOR)
			append(sanitizePayloadField(result.rawType))
		}
	}
}

/** 中文注释：带预览坐标的结果编码为 JSON；任一结果缺少有效坐标时回退为普通 payload。 */
internal fun encodeLocatedNativeResultsPayload(
	results: List<NativeScanResult>,
	viewWidth: Int,
	viewHeight: Int
): String? {
	// The JSON form is all-or-nothing. One result without bounds or with a corner array that is
	// not 8 values long (four x,y pairs) sends the whole list to the plain payload. The return
	// exits the function from inside the inline forEach.
	if (results.isEmpty() || viewWidth <= 0 || viewHeight <= 0) return encodeNativeResultsPayload(results)
	val payload = JSONArray()
	results.forEach { result ->
		val bounds = result.previewBounds ?: return encodeNativeResultsPayload(results)
		val corners = result.previewCornerPoints ?: return encodeNativeResultsPayload(results)
		if (corners.size != 8 || bounds.width() <= 0f || bounds.height() <= 0f) return encodeNativeResultsPayload(results)
		val normalizedLeft = (bounds.left / viewWidth).coerceIn(0f, 1f)
		val normalizedTop = (bounds.top / viewHeight).coerceIn(0f, 1f)
		// Width is clamped so that x + width stays within 1. With a 1000 px view, left 900 and
		// width 200 give x 0.9 and width 0.1.
		val normalizedWidth = (bounds.width() / viewWidth).coerceIn(0f, 1f - normalizedLeft)
		val normalizedHeight = (bounds.height() / viewHeight).coerceIn(0f, 1f - normalizedTop)
		// The center stays in view pixels, clamped to the view, and is normalized separately
		// below.
		val centerX = bounds.centerX().coerceIn(0f, viewWidth.toFloat())
		val centerY = bounds.centerY().coerceIn(0f, viewHeight.toFloat())
		payload.put(
			JSONObject()
				.put("value", result.value)
				.put("format", result.formatName)
				.put("rawType", result.rawType)
				.put("cornerPoints", JSONArray().also { points -> corners.forEach(points::put) })
				.put("bounds", JSONObject().put("x", bounds.left).put("y", bounds.top).put("width", bounds.width()).put("height", bounds.height()))
				.put("center", JSONObject().put("x", centerX).put("y", centerY))
				.put("normalizedBounds", JSONObject().put("x", normalizedLeft).put("y", normalizedTop).put("width", normalizedWidth).put("height", normalizedHeight))
				.put("normalizedCenter", JSONObject().put("x", (centerX / viewWidth).coerceIn(0f, 1f)).put("y", (centerY / viewHeight).coerceIn(0f, 1f)))
		)
	}
	return payload.toString()
}

/**
 * 中文注释：生成结果去重键；单结果模式只取首个结果的值。
 */
internal fun buildResultDedupeKey(results: List<NativeScanResult>, returnAllResults: Boolean): String {
	if (results.isEmpty()) {
		return ""
	}

	if (!returnAllResults) {
		return results.first().value
	}

	// The key follows list order, so the same codes in a different order give a different key;
	// results are sorted first by sortBarcodeResults.
	return results.joinToString(prefix = "", separator = "|") { it.value }
}

internal fun isLinearBarcodeFormat(formatName: String): Boolean {
	return formatName in setOf(
		"code128",
		"code39",
		"code93",
		"codabar",
		"itf",
		"ean13",
		"ean8",
		"upcA",
		"upcE"
	)
}

internal fun passesLengthFilter(
	value: String,
	formatName: String,
	minBarcodeLength: Int
): Boolean {
	// The length limit applies only to linear formats, and only when minBarcodeLength is positive.
	if (minBarcodeLength <= 0 || !isLinearBarcodeFormat(formatName)) {
		return true
	}

	return value.length >= minBarcodeLength
}

internal fun sortBarcodeResults(results: MutableList<NativeScanResult>) {
	// When two linear codes are compared, the longer value wins. Otherwise, or on equal length,
	// the larger bounding-box area wins. A result without a box has area 0 and sorts last among
	// ties.
	results.sortWith { left, right ->
		val leftIsLinearBarcode = isLinearBarcodeFormat(left.formatName)
		val rightIsLinearBarcode = isLinearBarcodeFormat(right.formatName)
		if (leftIsLinearBarcode && rightIsLinearBarcode) {
			val lengthCompare = right.value.length.compareTo(left.value.length)
			if (lengthCompare != 0) {
				return@sortWith lengthCompare
			}
		}

		right.area.compareTo(left.area)
	}
}

internal fun composeUiLabel(
	icon: String?,
	text: String?,
	fallback: String,
	hasImageIcon: Boolean = false
): String {
	val normalizedIcon = icon?.trim().orEmpty()
	val normalizedLabel = text?.trim().orEmpty()
	return when {
		normalizedIcon.isNotEmpty() && normalizedLabel.isNotEmpty() ->
			"$normalizedIcon $normalizedLabel"
		normalizedIcon.isNotEmpty() -> normalizedIcon
		normalizedLabel.isNotEmpty() -> normalizedLabel
		// With an image icon and no text the label is empty, so the fallback text is not drawn
		// beside the image.
		hasImageIcon -> ""
		else -> fallback
	}
}

internal fun buildUiImageSpec(
	src: String?,
	width: Number?,
	height: Number?,
	tintColor: String?
): UiImageSpec? {
	val normalizedSrc = src?.trim().orEmpty()

	if (normalizedSrc.isEmpty()) {
		return null
	}

	return UiImageSpec(
		src = normalizedSrc,
		widthDp = toPositiveInt(width),
		heightDp = toPositiveInt(height),
		tintColor = parseOptionalColor(tintColor)
	)
}

private fun toPositiveInt(value: Number?): Int? {
	if (value == null) {
		return null
	}

	// toInt() truncates, so 0.5 becomes 0, and that is treated as not set.
	val intValue = value.toInt()
	return if (intValue > 0) intValue else null
}

private fun buildUiDrawable(
	context: Context,
	spec: UiImageSpec?,
	density: Float,
	defaultSizeDp: Int
): Drawable? {
	val bitmap = buildUiBitmap(context, spec, density, defaultSizeDp) ?: return null

	return BitmapDrawable(context.resources, bitmap).apply {
		setBounds(0, 0, bitmap.width, bitmap.height)
	}
}

internal fun buildUiBitmap(
	context: Context,
	spec: UiImageSpec?,
	density: Float,
	defaultSizeDp: Int
): Bitmap? {
	if (spec == null) {
		return null
	}

	val rawBitmap = loadBitmapFromSource(context, spec.src) ?: return null
	// Sizes are dp times density. For example, 24 dp at density 2.75 gives 66 px, with a floor of
	// 1.
	val targetWidth = ((spec.widthDp ?: defaultSizeDp) * density).toInt().coerceAtLeast(1)
	val targetHeight = ((spec.heightDp ?: defaultSizeDp) * density).toInt().coerceAtLeast(1)
	val resizedBitmap = if (rawBitmap.width == targetWidth && rawBitmap.height == targetHeight) {
		rawBitmap
	} else {
		Bitmap.createScaledBitmap(rawBitmap, targetWidth, targetHeight, true)
	}

	val tintColor = spec.tintColor ?: return resizedBitmap
	val tintedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
	val canvas = Canvas(tintedBitmap)
	val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		// SRC_IN keeps the source alpha and replaces every visible pixel with the tint color.
		colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
	}
	canvas.drawBitmap(resizedBitmap, 0f, 0f, paint)
	return tintedBitmap
}

private fun loadBitmapFromSource(context: Context, source: String): Bitmap? {
	// Lookup order is data URI, then content URI, then file URI, then the literal path (absolute,
	// or relative to filesDir). After that come the candidate files under the app roots, a suffix
	// search of those roots, the asset candidates, and finally an asset suffix search. The first
	// bitmap that decodes wins.
	val normalizedSource = source.trim()
	if (normalizedSource.isEmpty()) {
		return null
	}

	if (normalizedSource.startsWith("data:image", ignoreCase = true)) {
		return decodeDataUriBitmap(normalizedSource)
	}

	if (normalizedSource.startsWith("content://", ignoreCase = true)) {
		return runCatching {
			context.contentResolver.openInputStream(Uri.parse(normalizedSource))?.use { input ->
				BitmapFactory.decodeStream(input)
			}
		}.getOrNull()
	}

	// A file URI that fails to decode falls through to the later lookups instead of returning
	// null.
	if (normalizedSource.startsWith("file://", ignoreCase = true)) {
		val path = Uri.parse(normalizedSource).path
		if (!path.isNullOrBlank()) {
			val bitmap = BitmapFactory.decodeFile(path)
			if (bitmap != null) {
				return bitmap
			}
		}
	}

	if (normalizedSource.startsWith("/")) {
		val bitmap = BitmapFactory.decodeFile(normalizedSource)
		if (bitmap != null) {
			return bitmap
		}
	} else {
		val file = File(context.filesDir, normalizedSource)
		if (file.exists()) {
			val bitmap = BitmapFactory.decodeFile(file.absolutePath)
			if (bitmap != null) {
				return bitmap
			}
		}
	}

	resolveFileCandidates(context, normalizedSource)
		.forEach { filePath ->
			val bitmap = BitmapFactory.decodeFile(filePath)
			if (bitmap != null) {
				return bitmap
			}
		}

	val fileSuffixPath = resolveFilePathBySuffix(context, normalizedSource)
	if (!fileSuffixPath.isNullOrBlank()) {
		val bitmap = BitmapFactory.decodeFile(fileSuffixPath)
		if (bitmap != null) {
			return bitmap
		}
	}

	resolveAssetCandidates(context, normalizedSource)
		.forEach { assetPath ->
			val bitmap = decodeAssetBitmap(context, assetPath)
			if (bitmap != null) {
				return bitmap
			}
		}

	val suffixMatchedAssetPath = resolveAssetPathBySuffix(context, normalizedSource)
	if (!suffixMatchedAssetPath.isNullOrBlank()) {
		val bitmap = decodeAssetBitmap(context, suffixMatchedAssetPath)
		if (bitmap != null) {
			return bitmap
		}
	}

	return null
}

private fun collectCandidateRoots(context: Context): List<File> {
	// Each root is added with its parent. The linked set keeps the insertion order and stores
	// shared parents once.
	val roots = LinkedHashSet<File>()
	fun addRoot(file: File?) {
		if (file == null) {
			return
		}
		val absoluteFile = file.absoluteFile
		roots.add(absoluteFile)
		absoluteFile.parentFile?.let { roots.add(it.absoluteFile) }
	}

	addRoot(context.filesDir)
	addRoot(context.cacheDir)
	addRoot(context.dataDir)
	addRoot(context.getExternalFilesDir(null))
	addRoot(context.externalCacheDir)
	return roots.filter { it.path.isNotBlank() }
}

private fun resolveFileCandidates(context: Context, source: String): List<String> {
	val variants = buildAssetSourceVariants(source, includeLeafName = false)
	if (variants.isEmpty()) {
		return emptyList()
	}

	val roots = collectCandidateRoots(context)
	val candidates = LinkedHashSet<String>()

	fun pushFile(path: String) {
		val normalizedPath = path.replace("\\", "/")
		if (normalizedPath.isNotBlank()) {
			candidates.add(normalizedPath)
		}
	}

	roots.forEach { root ->
		variants.forEach { variant ->
			val normalizedVariant = variant.trim().removePrefix("/")
			if (normalizedVariant.isEmpty()) {
				return@forEach
			}

			pushFile(File(root, normalizedVariant).absolutePath)
			pushFile(File(root, "www/$normalizedVariant").absolutePath)
			pushFile(File(root, "_www/$normalizedVariant").absolutePath)

			val strippedVariant = normalizedVariant
				.removePrefix("_www/")
				.removePrefix("www/")
			if (strippedVariant.isNotEmpty()) {
				pushFile(File(root, strippedVariant).absolutePath)
				pushFile(File(root, "www/$strippedVariant").absolutePath)
				pushFile(File(root, "_www/$strippedVariant").absolutePath)
			}

			val appsDir = File(root, "apps")
			if (appsDir.exists() && appsDir.isDirectory) {
				appsDir.listFiles()?.forEach { appDir ->
					if (!appDir.isDirectory) {
						return@forEach
					}

					val appRelativeVariant = if (normalizedVariant.startsWith("apps/${appDir.name}/www/")) {
						normalizedVariant.removePrefix("apps/${appDir.name}/www/")
					} else {
						normalizedVariant
					}

					if (appRelativeVariant.isNotEmpty()) {
						pushFile(File(appDir, "www/$appRelativeVariant").absolutePath)
						val strippedAppVariant = appRelativeVariant
							.removePrefix("_www/")
							.removePrefix("www/")
						if (strippedAppVariant.isNotEmpty()) {
							pushFile(File(appDir, "www/$strippedAppVariant").absolutePath)
							pushFile(File(appDir, "www/_www/$strippedAppVariant").absolutePath)
						}
					}
				}
			}
		}
	}

	return candidates.toList()
}

private val filePathResolveCache = mutableMapOf<String, String?>()

private fun resolveFilePathBySuffix(context: Context, source: String): String? {
	val variants = buildAssetSourceVariants(source, includeLeafName = true)
	if (variants.isEmpty()) {
		return null
	}

	// The cache key is the variant list alone and is kept for the life of the process. A miss is
	// cached as null too, so a file created later for the same source is not found by this step.
	val cacheKey = variants.joinToString(separator = "|")
	if (filePathResolveCache.containsKey(cacheKey)) {
		return filePathResolveCache[cacheKey]
	}

	val queue = ArrayDeque<Pair<File, Int>>()
	val visited = HashSet<String>()
	collectCandidateRoots(context).forEach { queue.add(it to 0) }
	while (queue.isNotEmpty()) {
		val (current, depth) = queue.removeFirst()
		val normalizedCurrent = current.absolutePath.replace("\\", "/")
		if (!visited.add(normalizedCurrent) || !current.exists() || !current.isDirectory) {
			continue
		}

		val children = current.listFiles() ?: emptyArray()
		if (children.isEmpty()) {
			continue
		}

		for (child in children) {
			val normalizedChild = child.absolutePath.replace("\\", "/")
			for (variant in variants) {
				// The first child in listing order whose path ends with any variant wins. The
				// leaf-name variant lets a file with the same name anywhere in the search match.
				if (normalizedChild.endsWith(variant, ignoreCase = true) || normalizedChild.endsWith("/$variant", ignoreCase = true)) {
					filePathResolveCache[cacheKey] = child.absolutePath
					return child.absolutePath
				}
			}

			// The breadth-first walk descends at most 7 levels below each root.
			if (depth < 7 && child.isDirectory) {
				queue.add(child to (depth + 1))
			}
		}
	}

	filePathResolveCache[cacheKey] = null
	return null
}

private fun sanitizeAssetPath(source: String): String {
	// Backslashes are replaced first so that the asset prefixes below match on Windows-style
	// input.
	return source
		.replace("\\", "/")
		.removePrefix("file:///android_asset/")
		.removePrefix("android_asset/")
		.removePrefix("./")
		.trim()
		.removePrefix("/")
}

private fun buildAssetSourceVariants(source: String, includeLeafName: Boolean): List<String> {
	val normalizedSource = sanitizeAssetPath(source)
	if (normalizedSource.isEmpty()) {
		return emptyList()
	}

	val variants = LinkedHashSet<String>()
	fun push(value: String) {
		val normalizedValue = value.trim().removePrefix("/")
		if (normalizedValue.isNotEmpty()) {
			variants.add(normalizedValue)
		}
	}

	// For example, "static/logo.png" yields "static/logo.png", "_www/static/logo.png" and
	// "www/static/logo.png", plus "logo.png" when the leaf name is included. A path containing
	// "/www/" also adds its tail after that segment.
	push(normalizedSource)
	if (normalizedSource.startsWith("_www/")) {
		push(normalizedSource.removePrefix("_www/"))
	} else {
		push("_www/$normalizedSource")
	}

	if (normalizedSource.startsWith("www/")) {
		push(normalizedSource.removePrefix("www/"))
	} else {
		push("www/$normalizedSource")
	}

	val wwwSegmentIndex = normalizedSource.indexOf("/www/")
	if (wwwSegmentIndex >= 0) {
		val segment = normalizedSource.substring(wwwSegmentIndex + "/www/".length)
		push(segment)
		push("_www/$segment")
	}

	if (includeLeafName) {
		val leafName = normalizedSource.substringAfterLast("/", "")
		if (leafName.isNotEmpty()) {
			push(leafName)
		}
	}

	return variants.toList()
}

private fun resolveAssetCandidates(context: Context, source: String): List<String> {
	val candidates = buildAssetSourceVariants(source, includeLeafName = false)
	if (candidates.isEmpty()) {
		return emptyList()
	}
	val output = LinkedHashSet<String>()
	candidates.forEach { path ->
		val normalizedPath = path.trim().removePrefix("/")
		if (normalizedPath.isEmpty()) {
			return@forEach
		}

		output.add(normalizedPath)
		val strippedPrefix = normalizedPath
			.removePrefix("_www/")
			.removePrefix("www/")
		if (strippedPrefix.isNotEmpty()) {
			output.add(strippedPrefix)
			if (!strippedPrefix.startsWith("_www/")) {
				output.add("_www/$strippedPrefix")
			}
		}
	}

	// A failure listing "apps" keeps the candidates already gathered.
	runCatching {
		val apps = context.assets.list("apps") ?: emptyArray()
		apps.forEach { rawAppName ->
			val appName = rawAppName.trim()
			if (appName.isEmpty()) {
				return@forEach
			}

			candidates.forEach { path ->
				val normalizedPath = path.trim().removePrefix("/")
				if (normalizedPath.isEmpty()) {
					return@forEach
				}

				val appRelativePath = if (normalizedPath.startsWith("apps/$appName/www/")) {
					normalizedPath.removePrefix("apps/$appName/www/")
				} else {
					normalizedPath
				}

				if (appRelativePath.isEmpty()) {
					return@forEach
				}

				output.add("apps/$appName/www/$appRelativePath")
				val strippedAppPrefix = appRelativePath
					.removePrefix("_www/")
					.removePrefix("www/")
				if (strippedAppPrefix.isNotEmpty()) {
					output.add("apps/$appName/www/$strippedAppPrefix")
					output.add("apps/$appName/www/_www/$strippedAppPrefix")
				}
			}
		}
	}

	return output.toList()
}

private val assetPathResolveCache = mutableMapOf<String, String?>()

private fun resolveAssetPathBySuffix(context: Context, source: String): String? {
	val candidates = buildAssetSourceVariants(source, includeLeafName = true)
	if (candidates.isEmpty()) {
		return null
	}
	val cacheKey = candidates.joinToString(separator = "|")
	if (assetPathResolveCache.containsKey(cacheKey)) {
		return assetPathResolveCache[cacheKey]
	}

	val queue = ArrayDeque<Pair<String, Int>>()
	val visited = HashSet<String>()
	// The walk starts at the asset root, which is the empty path.
	queue.add("" to 0)
	while (queue.isNotEmpty()) {
		val (currentDir, depth) = queue.removeFirst()
		if (!visited.add(currentDir)) {
			continue
		}

		val children = runCatching { context.assets.list(currentDir) ?: emptyArray() }
			.getOrDefault(emptyArray())
		if (children.isEmpty()) {
			continue
		}

		for (child in children) {
			val nextPath = if (currentDir.isEmpty()) child else "$currentDir/$child"
			val normalizedNextPath = nextPath.replace("\\", "/")
			for (candidate in candidates) {
				if (normalizedNextPath.endsWith(candidate, ignoreCase = true) || normalizedNextPath.endsWith("/$candidate", ignoreCase = true)) {
					assetPathResolveCache[cacheKey] = normalizedNextPath
					return normalizedNextPath
				}
			}

			// Assets cannot be stat-ed, so a child counts as a directory only if listing it
			// returns entries. The walk stops below depth 6.
			if (depth < 6) {
				val nestedChildren = runCatching { context.assets.list(normalizedNextPath) ?: emptyArray() }
					.getOrDefault(emptyArray())
				if (nestedChildren.isNotEmpty()) {
					queue.add(normalizedNextPath to (depth + 1))
				}
			}
		}
	}

	assetPathResolveCache[cacheKey] = null
	return null
}

private fun decodeAssetBitmap(context: Context, assetPath: String): Bitmap? {
	if (assetPath.isBlank()) {
		return null
	}

	return runCatching {
		context.assets.open(assetPath).use { input ->
			BitmapFactory.decodeStream(input)
		}
	}.getOrNull()
}

private fun decodeDataUriBitmap(source: String): Bitmap? {
	val base64Marker = "base64,"
	val markerIndex = source.indexOf(base64Marker, ignoreCase = true)
	if (markerIndex < 0) {
		return null
	}

	return runCatching {
		// Everything after the first "base64," is decoded. Bad Base64 throws and yields null, like
		// an undecodable image.
		val payload = source.substring(markerIndex + base64Marker.length)
		val bytes = Base64.decode(payload, Base64.DEFAULT)
		BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
	}.getOrNull()
}

private fun parseOptionalColor(raw: String?): Int? {
	if (raw.isNullOrBlank()) {
		return null
	}

	// Unknown color strings make parseColor throw; they yield null.
	return runCatching { Color.parseColor(raw) }.getOrNull()
}

internal fun parseColor(raw: String?, fallback: Int): Int {
	return parseOptionalColor(raw) ?: fallback
}

internal fun parseUiLayoutConfig(layoutConfigJson: String?): UiLayoutConfig {
	if (layoutConfigJson.isNullOrBlank()) {
		return UiLayoutConfig()
	}

	// Any parse error discards the whole layout and returns every default, not a partial result.
	return runCatching {
		val root = JSONObject(layoutConfigJson)
		UiLayoutConfig(
			close = parseUiElementLayout(root.optJSONObject("close")),
			album = parseUiElementLayout(root.optJSONObject("album")),
			continuous = parseUiElementLayout(root.optJSONObject("continuous")),
			torch = parseUiElementLayout(root.optJSONObject("torch")),
			tip = parseUiElementLayout(root.optJSONObject("tip"))
		)
	}.getOrElse {
		UiLayoutConfig()
	}
}

private fun parseUiElementLayout(source: JSONObject?): UiElementLayout {
	if (source == null) {
		return UiElementLayout()
	}

	return UiElementLayout(
		containerOffset = parseUiOffset(source.optJSONObject("containerOffset")),
		iconOffset = parseUiOffset(source.optJSONObject("iconOffset")),
		textOffset = parseUiOffset(source.optJSONObject("textOffset"))
	)
}

private fun parseUiOffset(source: JSONObject?): UiOffset {
	if (source == null) {
		return UiOffset()
	}

	return UiOffset(
		x = parseOffsetNumber(source.opt("x")),
		y = parseOffsetNumber(source.opt("y"))
	)
}

private fun parseOffsetNumber(raw: Any?): Float {
	return when (raw) {
		// Numeric strings such as " 12.5 " are accepted; anything else gives 0.
		null -> 0f
		is Number -> raw.toFloat()
		is String -> raw.trim().toFloatOrNull() ?: 0f
		else -> 0f
	}
}

internal fun parseScanFrameStyle(styleJson: String?): ScanFrameStyle {
	if (styleJson.isNullOrBlank()) {
		return ScanFrameStyle()
	}

	return runCatching {
		val root = JSONObject(styleJson)
		ScanFrameStyle(
			widthRatio = clampRatio(root.opt("widthRatio"), 0.68f, 0.3f, 0.9f),
			heightRatio = clampRatio(root.opt("heightRatio"), 0.44f, 0.25f, 0.85f),
			topRatio = clampRatio(root.opt("topRatio"), 0.24f, 0.05f, 0.7f),
				cornerRadius = clampNonNegative(root.opt("cornerRadius"), 14f),
				showCorners = parseOptionalBoolean(root.opt("showCorners"), true),
				borderColor = parseOptionalColor(parseOptionalJsonString(root, "borderColor")),
				cornerColor = parseOptionalColor(parseOptionalJsonString(root, "cornerColor"))
		)
	}.getOrElse {
		ScanFrameStyle()
	}
}

/** 中文注释：解析扫码页显隐配置，缺项和非法类型均回退为显示，存在非法字段时记录警告。 */
internal fun parseScanUiVisibilityConfig(
	configJson: String?
): ScanUiVisibilityConfigResolved {
	if (configJson.isNullOrBlank()) {
		return ScanUiVisibilityConfigResolved()
	}
	return runCatching {
		val source = JSONObject(configJson)
		var hasInvalidField = false

		fun parseLocal(rawKey: String): Boolean {
			// A missing or null key means visible. Any non-boolean, including the string "false",
			// also means visible but sets the warning flag.
			if (!source.has(rawKey) || source.isNull(rawKey)) {
				return true
			}
			val rawValue = source.opt(rawKey)
			return (rawValue as? Boolean) ?: run {
				hasInvalidField = true
				true
			}
		}

		ScanUiVisibilityConfigResolved(
			showCloseButton = parseLocal("showCloseButton"),
			showAlbumButton = parseLocal("showAlbumButton"),
			showTorchButton = parseLocal("showTorchButton"),
			showContinuousButton = parseLocal("showContinuousButton"),
			showTip = parseLocal("showTip"),
			showFocusIndicator = parseLocal("showFocusIndicator"),
			showMaskOverlay = parseLocal("showMaskOverlay"),
			showScanFrameBorder = parseLocal("showScanFrameBorder"),
			showScanFrameCorners = parseLocal("showScanFrameCorners"),
			showScanLine = parseLocal("showScanLine")
		).also {
			if (hasInvalidField) {
				Log.w("ScanCaptureNative", "扫码页显隐配置存在无效字段，已使用默认值")
			}
		}
	}.getOrElse {
		Log.w("ScanCaptureNative", "扫码页显隐配置无效，已使用默认值")
		ScanUiVisibilityConfigResolved()
	}
}

/** 中文注释：解析多码标记样式，尺寸限制在 44 到 72 之间，非法字段回退默认值并记录警告。 */
internal fun parseScanMultiCodeMarkerStyle(configJson: String?): ScanMultiCodeMarkerStyleResolved {
	if (configJson.isNullOrBlank()) {
		return ScanMultiCodeMarkerStyleResolved()
	}
	return runCatching {
		val source = JSONObject(configJson)
		var hasInvalidField = false
		val rawSize = if (source.has("size") && !source.isNull("size")) source.opt("size") else null
		val resolvedSize = when {
			rawSize == null -> 44f
			// Non-numbers, NaN and infinities fall back to 44. An in-range clamp such as 80 to 72
			// keeps the clamped value but still logs a warning.
			rawSize !is Number || !(kotlin.math.abs(rawSize.toFloat()) <= Float.MAX_VALUE) -> 44f.also { hasInvalidField = true }
			else -> rawSize.toFloat().coerceIn(44f, 72f).also { if (it != rawSize.toFloat()) hasInvalidField = true }
		}
		val rawRadius = if (source.has("cornerRadius") && !source.isNull("cornerRadius")) source.opt("cornerRadius") else null
		val resolvedRadius = when {
			// The radius defaults to half the size, which draws a circle, and it is never allowed
			// above that.
			rawRadius == null -> resolvedSize / 2f
			rawRadius !is Number || !(kotlin.math.abs(rawRadius.toFloat()) <= Float.MAX_VALUE) -> (resolvedSize / 2f).also { hasInvalidField = true }
			else -> rawRadius.toFloat().coerceIn(0f, resolvedSize / 2f).also { if (it != rawRadius.toFloat()) hasInvalidField = true }
		}

		// This local parseColor shadows the top-level one and accepts only the strict hex form.
		fun parseColor(key: String, fallback: String): Int {
			if (!source.has(key) || source.isNull(key)) return Color.parseColor(fallback)
			val raw = source.opt(key) as? String
			if (raw == null || !STRICT_UI_COLOR_PATTERN.matches(raw)) {
				hasInvalidField = true
				return Color.parseColor(fallback)
			}
			return Color.parseColor(raw)
		}

		ScanMultiCodeMarkerStyleResolved(
			backgroundColor = parseColor("backgroundColor", DEFAULT_MULTI_CODE_MARKER_BACKGROUND_COLOR),
			foregroundColor = parseColor("foregroundColor", DEFAULT_MULTI_CODE_MARKER_FOREGROUND_COLOR),
			borderColor = parseColor("borderColor", DEFAULT_MULTI_CODE_MARKER_BORDER_COLOR),
			size = resolvedSize,
			cornerRadius = resolvedRadius
		).also { if (hasInvalidField) Log.w("ScanCaptureNative", "多码标记样式存在无效字段，已安全回退") }
	}.getOrElse {
		Log.w("ScanCaptureNative", "多码标记样式无效，已使用默认值")
		ScanMultiCodeMarkerStyleResolved()
	}
}

private fun parseOptionalJsonString(source: JSONObject, key: String): String? {
	return source.opt(key) as? String
}

private fun parseOptionalBoolean(raw: Any?, fallback: Boolean): Boolean {
	return when (raw) {
		null -> fallback
		is Boolean -> raw
		is String -> when (raw.trim().lowercase()) {
			"true", "1", "yes", "on" -> true
			"false", "0", "no", "off" -> false
			else -> fallback
		}
		is Number -> raw.toInt() != 0
		else -> fallback
	}
}

private fun clampRatio(raw: Any?, fallback: Float, min: Float, max: Float): Float {
	val parsed = parseOptionalFloat(raw) ?: return fallback
	// This rejects NaN and infinities, since both fail the <= comparison.
	if (!(kotlin.math.abs(parsed) <= Float.MAX_VALUE)) {
		return fallback
	}
	return parsed.coerceIn(min, max)
}

private fun clampNonNegative(raw: Any?, fallback: Float): Float {
	val parsed = parseOptionalFloat(raw) ?: return fallback
	if (!(kotlin.math.abs(parsed) <= Float.MAX_VALUE)) {
		return fallback
	}
	return parsed.coerceAtLeast(0f)
}

private fun parseOptionalFloat(raw: Any?): Float? {
	return when (raw) {
		null -> null
		is Number -> raw.toFloat()
		is String -> raw.trim().toFloatOrNull()
		else -> null
	}
}
