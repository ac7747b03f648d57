/*
 * Wraps ML Kit barcode scanning for three inputs: a local file path, a content Uri and a raw NV21
 * camera frame. Each decode path builds an InputImage, gets a scanner from createScanner and
 * passes a successful task's barcodes to processBarcodeResults. That method flattens them into
 * parallel arrays of bounds, contents, type names and corner points. Failures become empty results
 * through the callbacks, or null for the byte-array promise, and each scanner is closed once its
 * task completes. checkPermissions picks the camera or image-read permission and requests it only
 * when it is not already granted.
 */
package uts.sdk.modules.limeScancode

import android.content.Context
import android.net.Uri
import android.os.Build

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.substring

import java.io.File

/**
 * 条形码/二维码扫描工具类
 */
class BarcodeScannerUtil {

    /**
     * 将资源路径转换为本地绝对路径，网络地址、SVG 和 data URI 返回 null
     */
    fun getResourcePath(path: String): String? {
        // Remote URLs (the "http" prefix also covers "https"), inline SVG markup and data URIs
        // have no local file, so the caller gets null.
        if (path.startsWith("http") || path.startsWith("<svg") || path.startsWith("data:image/")) {
            return null
        }
        if (path.startsWith("file://")) {
            return path.substring(7)
        }
        if (path.startsWith("unifile://")) {
            return UTSAndroid.convert2AbsFullPath(path)
        }
        return UTSAndroid.convert2AbsFullPath(path)
    }

    companion object {
        /**
         * 检查相机或相册权限
         * @param type 权限类型：'camera' 或 'album'
         */
        fun checkPermissions(type: String = "camera"): UTSPromise<Boolean> {

            // Any type other than "camera", not only "album", takes the album branch.
            val permissionCheck = if (type == "camera") {
                _uA("android.permission.CAMERA")
            } else {
                // From API 33 (Tiramisu), reading images needs READ_MEDIA_IMAGES; earlier versions
                // use READ_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    _uA("android.permission.READ_MEDIA_IMAGES")
                } else {
                    _uA("android.permission.READ_EXTERNAL_STORAGE")
                }
            }

            // Neither branch rejects. A granted check resolves true at once. Otherwise the request
            // resolves with its granted flag, and its second callback resolves false.
            return UTSPromise { resolve, _ ->
                if (UTSAndroid.checkSystemPermissionGranted(
                        UTSAndroid.getUniActivity()!!,
                        permissionCheck
                    )
                ) {
                    resolve(true)
                } else {
                    UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissionCheck, { granted, _ ->
                        resolve(granted)
                    }, { _, _ ->
                        resolve(false)
                    })
                }
            }
        }

        /**
         * 从本地图片解析二维码（使用 ML Kit）
         * @param filePath 本地图片路径
         */
        fun decodeFromFilePath(filePath: String, callback: (result: LimeScanCodePhotoResult) -> Unit) {
            // 从文件路径获取Uri
            try {
                // A null provider URI throws here. The error is logged, and the callback gets an
                // empty result.
                val uri = UTSAndroid.getFileProviderUri(File(filePath))!!
                // The image is loaded through the provider Uri using the application context.
                val image: InputImage = InputImage.fromFilePath(UTSAndroid.getAppContext() as Context, uri)
                // Passing false gives a scanner with no format restriction. decodeFromUri and
                // decodeFromByteArray scan only the four default formats.
                val scanner = createScanner(false)
                val task = scanner.process(image)

                // A failed task gives the callback an empty result.
                task.addOnSuccessListener { barcodes ->
                    callback(processBarcodeResults(barcodes))
                }.addOnFailureListener {
                    // An empty list yields a result whose four arrays are empty, so the caller
                    // sees "nothing found" rather than an error.
                    callback(processBarcodeResults(listOf()))
                }.addOnCompleteListener { scanner.close() }
            } catch (e: Throwable) {
                // Covers failures while building the Uri or image, or while starting the task.
                // These are logged, and the callback still gets an empty result, so it is called
                // exactly once on this path.
                console.error(e)
                callback(processBarcodeResults(listOf()))
            }
        }

        /**
         * Same flow as decodeFromFilePath, but it takes the Uri directly and is limited to the
         * default formats.
         */
        fun decodeFromUri(uri: Uri, callback: (result: LimeScanCodePhotoResult) -> Unit) {
            try {
                val image: InputImage =
                    InputImage.fromFilePath(UTSAndroid.getAppContext() as Context, uri)
                val scanner = createScanner()
                val task = scanner.process(image)

                task.addOnSuccessListener { barcodes ->
                    callback(processBarcodeResults(barcodes))
                }.addOnFailureListener {
                    callback(processBarcodeResults(listOf()))
                }.addOnCompleteListener { scanner.close() }
            } catch (e: Throwable) {
                console.error(e)
                callback(processBarcodeResults(listOf()))
            }
        }

        /**
         * 从字节数组解析二维码（使用 ML Kit）
         * @param nv21Data 图片字节数组
         * @param width 图片宽度
         * @param height 图片高度
         */
        fun decodeFromByteArray(nv21Data: ByteArray, width: Number, height: Number, rotationDegrees: Number): UTSPromise<LimeScanCodePhotoResult?> {
            // Expects an NV21 frame. A failed scan resolves to null instead of rejecting.
            return UTSPromise<LimeScanCodePhotoResult?>({ res, _ ->
                val image: InputImage = InputImage.fromByteArray(
                    nv21Data,
                    width.toInt(),
                    height.toInt(),
                    rotationDegrees.toInt(),
                    InputImage.IMAGE_FORMAT_NV21
                )
                // Default options keep live frames to QR code, EAN-13, Code 128 and Codabar.
                val scanner = createScanner()
                val task = scanner.process(image)

                task.addOnSuccessListener { barcodes ->
                    res(processBarcodeResults(barcodes))
                }.addOnFailureListener {
                    // Null separates a failed scan from a successful scan that found nothing,
                    // which resolves to a result with empty arrays.
                    res(null)
                }.addOnCompleteListener { scanner.close() }
            })
        }

        /**
         * 创建默认扫描选项（二维码、EAN-13、Code 128、Codabar）
         */
        fun createDefaultOptions(): BarcodeScannerOptions {
            // ML Kit reports only these four formats. Any other symbology in the image is ignored.
            return BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_QR_CODE,
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_CODE_128,
                    Barcode.FORMAT_CODABAR
                )
                .build()
        }

        /**
         * 处理条形码扫描结果
         * @param barcodes 扫描到的条形码列表
         * @param imageUrl 可选的图片路径 默认为空
         * @returns 标准格式的扫描结果对象
         */
        fun processBarcodeResults(barcodes: List<Barcode>, imageUrl: String? = null): LimeScanCodePhotoResult {
            // 初始化结果数组
            val points: UTSArray<Any> = UTSArray()
            // bounds, contents, scanTypes and points are parallel: index i in each describes the
            // same barcode.
            val bounds: UTSArray<LimeScanCodePhotoResultBound> = UTSArray()
            val contents: UTSArray<String> = UTSArray()
            val scanTypes: UTSArray<String> = UTSArray()

            // 处理识别到的所有条形码
            barcodes.forEach { barcode ->
                val boundingBox = barcode.getBoundingBox()
                val cornerPoints = barcode.getCornerPoints()
                val rawValue = barcode.getRawValue()
                val format = barcode.getFormat()

                // A barcode missing its raw value, box or corners is skipped in every array, which
                // keeps them aligned. For example, three detections where one lacks a raw value
                // give arrays of length two.
                if (rawValue != null && boundingBox != null && cornerPoints != null) {
                    // 存储边界框信息
                    bounds.push(
                        LimeScanCodePhotoResultBound(
                            boundingBox.width(),
                            boundingBox.height(),
                            boundingBox.centerX(),
                            boundingBox.centerY()
                        )
                    )

                    // 存储条码内容和类型
                    contents.push(rawValue)

                    // The Int format code becomes a type name such as "qrCode" or "barCode".
                    scanTypes.push(mapBarcodeType(format))

                    // 存储角点坐标
                    val cornerArray = UTSArray<Any>()
                    // Each corner becomes a two-element [x, y] array, so points is an array of
                    // per-barcode corner lists.
                    cornerPoints.forEach { point ->
                        cornerArray.push(_uA<Number>(point.x, point.y))
                    }
                    points.push(cornerArray)
                }
            }

            // The decode methods here never pass imageUrl, so their results carry an empty string.
            return LimeScanCodePhotoResult(
                imageUrl ?: "",
                points,
                bounds,
                contents,
                scanTypes
            )
        }


        /**
         * True gives a client limited to createDefaultOptions. False gives a client built with ML
         * Kit's default options.
         */
        fun createScanner( useDefaultOptions: Boolean = true): BarcodeScanner {

            if(useDefaultOptions){
                return  BarcodeScanning.getClient(createDefaultOptions())
            }
            else{
                return  BarcodeScanning.getClient()
            }
        }

        // 将条码格式映射为结果中的类型名称
        private fun mapBarcodeType(format: Number): String {
            // numberEquals compares the Int format constants as numbers against the incoming
            // Number.
            return when {
                numberEquals(format, Barcode.FORMAT_QR_CODE) -> "qrCode"
                numberEquals(format, Barcode.FORMAT_DATA_MATRIX) -> "datamatrix"
                numberEquals(format, Barcode.FORMAT_PDF417) -> "pdf417"
                numberEquals(format, Barcode.FORMAT_UPC_E) ||
                        numberEquals(format, Barcode.FORMAT_UPC_A) ||
                        numberEquals(format, Barcode.FORMAT_EAN_8) ||
                        numberEquals(format, Barcode.FORMAT_EAN_13) ||
                        numberEquals(format, Barcode.FORMAT_CODE_128) ||
                        numberEquals(format, Barcode.FORMAT_CODE_93) ||
                        numberEquals(format, Barcode.FORMAT_CODABAR) ||
                        numberEquals(format, Barcode.FORMAT_ITF) ||
                        numberEquals(format, Barcode.FORMAT_CODE_39) -> "barCode"
                // Aztec and every unlisted or unknown format also map to "barCode". Only QR code,
                // Data Matrix and PDF417 get their own names.
                numberEquals(format, Barcode.FORMAT_AZTEC) -> "barCode"
                else -> "barCode"
            }
        }
    }
}
