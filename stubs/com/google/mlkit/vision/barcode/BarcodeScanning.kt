// Stand-in for ML Kit's barcode detector (com.google.mlkit.vision.barcode): ML Kit decodes in a
// native Android library that can't load on this JVM, so detection is handed to ZXing. It finds
// several codes in one picture, honours the formats asked for, and reports ML Kit's format
// values, raw value, bounding box and corner points in the upright picture. A QR code that is
// seen but can't be read (damaged, say) is reported without a value, where ZXing's detector finds
// its finder patterns.
package com.google.mlkit.vision.barcode

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.multi.qrcode.detector.MultiDetector
import java.io.Closeable
import java.util.concurrent.Executors

class BarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { all, next -> all or next }
            return this
        }
        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
    override fun close()
}

object BarcodeScanning {
    private val decoder = Executors.newSingleThreadExecutor { Thread(it, "barcode-detector").apply { isDaemon = true } }

    fun getClient(): BarcodeScanner = getClient(BarcodeScannerOptions.Builder().build())

    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
        @Volatile private var closed = false

        override fun process(image: InputImage): Task<List<Barcode>> {
            val source = TaskCompletionSource<List<Barcode>>()
            if (closed) {
                source.setException(IllegalStateException("This detector is already closed!"))
                return source.task
            }
            decoder.execute {
                try {
                    source.setResult(detect(image, options.formats))
                } catch (error: Exception) {
                    source.setException(error)
                }
            }
            return source.task
        }

        override fun close() {
            closed = true
        }
    }

    private val formatValues = linkedMapOf(
        BarcodeFormat.CODE_128 to Barcode.FORMAT_CODE_128,
        BarcodeFormat.CODE_39 to Barcode.FORMAT_CODE_39,
        BarcodeFormat.CODE_93 to Barcode.FORMAT_CODE_93,
        BarcodeFormat.CODABAR to Barcode.FORMAT_CODABAR,
        BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX,
        BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
        BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8,
        BarcodeFormat.ITF to Barcode.FORMAT_ITF,
        BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE,
        BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
        BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E,
        BarcodeFormat.PDF_417 to Barcode.FORMAT_PDF417,
        BarcodeFormat.AZTEC to Barcode.FORMAT_AZTEC
    )

    private fun detect(image: InputImage, formats: Int): List<Barcode> {
        val (luminance, width, height) = image.uprightLuminance()
        val wanted = formatValues.filterValues { formats == Barcode.FORMAT_ALL_FORMATS || formats and it != 0 }.keys
        if (wanted.isEmpty()) return emptyList()
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to wanted.toList(), DecodeHintType.TRY_HARDER to true)
        var found = decodeAll(luminance, width, height, hints, wanted)
        if (found.isEmpty()) {
            // Linear codes are read along rows; a code standing upright is read from the picture
            // turned a quarter, with its points turned back.
            val turned = ByteArray(luminance.size)
            for (y in 0 until height) for (x in 0 until width) turned[x * height + (height - 1 - y)] = luminance[y * width + x]
            found = decodeAll(turned, height, width, hints, wanted) { x, y -> Pair(y, height - 1 - x) }
        }
        if (BarcodeFormat.QR_CODE !in wanted) return found
        val barcodes = ArrayList(found)
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        val seen = runCatching { MultiDetector(BinaryBitmap(HybridBinarizer(source)).blackMatrix).detectMulti(hints) }.getOrNull().orEmpty()
        for (detection in seen) {
            val box = boundingBox(detection.points.filterNotNull().map { Pair(it.x, it.y) }, BarcodeFormat.QR_CODE)
            // A code already read is seen here too.
            if (box.isEmpty || barcodes.any { Rect.intersects(it.getBoundingBox()!!, box) }) continue
            barcodes.add(Barcode(Barcode.FORMAT_QR_CODE, null, box, corners(box)))
        }
        return barcodes
    }

    /**
     * The corners are those of the box, so they stay axis-aligned; ML Kit reports the symbol's own
     * corners, which follow a tilted code.
     */
    private fun corners(box: Rect) = arrayOf(Point(box.left, box.top), Point(box.right, box.top), Point(box.right, box.bottom), Point(box.left, box.bottom))

    private fun decodeAll(
        luminance: ByteArray,
        width: Int,
        height: Int,
        hints: Map<DecodeHintType, Any>,
        wanted: Set<BarcodeFormat>,
        toUpright: (Float, Float) -> Pair<Float, Float> = { x, y -> Pair(x, y) }
    ): List<Barcode> {
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        val results = ArrayList<Result>()
        if (BarcodeFormat.QR_CODE in wanted) {
            runCatching { QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints) }.getOrNull()?.let { results.addAll(it) }
        }
        runCatching { GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints) }
            .getOrNull()?.let { results.addAll(it) }
        val barcodes = ArrayList<Barcode>()
        for (result in results) {
            val format = formatValues[result.barcodeFormat] ?: continue
            if (result.barcodeFormat !in wanted) continue
            val points = result.resultPoints.orEmpty().filterNotNull().map { toUpright(it.x, it.y) }
            val box = boundingBox(points, result.barcodeFormat)
            if (barcodes.any { it.getRawValue() == result.text && it.getFormat() == format && Rect.intersects(it.getBoundingBox()!!, box) }) continue
            barcodes.add(Barcode(format, result.text, box, corners(box)))
        }
        return barcodes
    }

    /**
     * The box is built from ZXing's points and padded by 15% of the larger side, so it only
     * approximates ML Kit's box around the detected symbol.
     */
    private fun boundingBox(points: List<Pair<Float, Float>>, format: BarcodeFormat): Rect {
        if (points.isEmpty()) return Rect()
        var left = points.minOf { it.first }
        var right = points.maxOf { it.first }
        var top = points.minOf { it.second }
        var bottom = points.maxOf { it.second }
        val size = maxOf(right - left, bottom - top)
        if (format == BarcodeFormat.QR_CODE || format == BarcodeFormat.AZTEC || format == BarcodeFormat.DATA_MATRIX) {
            // ZXing reports finder centres, which sit inside the symbol's edge.
            val margin = size * 0.15f
            left -= margin; top -= margin; right += margin; bottom += margin
        } else {
            // Linear codes report the ends of the scanned line; the bars reach beside it.
            val half = size * 0.15f
            if (bottom - top < size * 0.2f) { top -= half; bottom += half }
            if (right - left < size * 0.2f) { left -= half; right += half }
        }
        return Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
    }
}
