/*
 * Provides barcode scanning for the UTS host app: camera scanning via a launched activity,
 * decoding of an image file, and the image-to-screen geometry and camera frame conversion that
 * these flows use. scanCode checks camera permission and then calls launchQRCodeScanner. That
 * function stores the options and the camera-only flag in top-level state before posting
 * ScannerLauncher to the UI thread, so the started LimeScanCameraActivity can read them through
 * currentScanCodeOptions() and cameraOnlyMode(). scanImage decodes a file and reports the first
 * result whose type is allowed. Fit-center scaling, corner-to-corner matrices with a rotation
 * shift, YUV-to-NV21 conversion and a looping scan-line animation support those screens, and the
 * two ByJs functions adapt JSON options to the typed ones.
 */
package uts.sdk.modules.limeScancode

import android.app.Activity
import android.graphics.Matrix
import android.media.Image
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.resolveUTSKeyIterator
import io.dcloud.uts.times

import java.nio.ByteBuffer
import java.nio.ByteOrder

import uts.sdk.modules.limeScanCode.R

/**
 * Written by each launchQRCodeScanner call from onlyFromCamera, and false when the options or the
 * flag are null.
 */
var isCameraOnlyMode = false

var rootContainerView: RelativeLayout? = null

/**
 * Overwritten by each launch so the scanner screen can reach the latest callbacks; an earlier
 * pending scan loses its options.
 */
var scanCodeOptions: LimeScanCodeOptions? = null

// 扫码
val scanCode: (LimeScanCodeOptions?) -> Unit = { options: LimeScanCodeOptions? ->
    BarcodeScannerUtil.checkPermissions().then { isAllGranted ->
        if (isAllGranted != true) {
            // On denial the same fail object goes to fail and then complete, and no scanner is
            // launched.
            val fail = LimeScanCodeFail(9010003, "相机权限被拒绝")
            options?.fail?.invoke(fail)
            options?.complete?.invoke(fail)
            return@then
        }

        // Reached only when checkPermissions resolved to true.
        launchQRCodeScanner(options)
    }
}

val scanImage: (LimeScanImageOptions?) -> Unit = { options: LimeScanImageOptions? ->
    val path = options?.path
    val filePath = if (path != null) BarcodeScannerUtil().getResourcePath(path) else null
    if (filePath == null) {
        // Covers both a null path and a path that getResourcePath could not resolve.
        val fail = LimeScanCodeFail(9010001, "图片路径无效")
        options?.fail?.invoke(fail)
        options?.complete?.invoke(fail)
    } else {
        BarcodeScannerUtil.decodeFromFilePath(filePath) { result ->
            // 指定 scanType 时取第一个类型匹配的码
            var index = 0
            // Skips results whose type is not listed in scanType; a null or empty scanType accepts
            // index 0. Example: text ["a","b"], types [QR, EAN13], scanType [EAN13] skips index 0
            // and stops at 1. The size check runs first, so scanType[index] is only read while
            // index is inside text.
            while (index < result.text.size && options!!.scanType != null && options.scanType!!.size > 0 && options.scanType!!.indexOf(result.scanType[index]) < 0) {
                index++
            }
            // index equal to size means no result matched, or the decoder returned none.
            if (index < result.text.size) {
                val success = LimeScanCodeSuccess(result.text[index], result.scanType[index])
                options!!.success?.invoke(success)
                options.complete?.invoke(success)
            } else {
                val fail = LimeScanCodeFail(9010002, "未识别到码")
                options!!.fail?.invoke(fail)
                options.complete?.invoke(fail)
            }
        }
    }
}

/**
 * The top-level property already yields a JVM getter of this name, so the JvmName keeps the two
 * signatures apart.
 */
@JvmName("currentScanCodeOptions")
fun getScanCodeOptions(): LimeScanCodeOptions? {
    return scanCodeOptions
}

/**
 * Same JVM name clash as above, with the isCameraOnlyMode property getter.
 */
@JvmName("cameraOnlyMode")
fun isCameraOnlyMode(): Boolean {
    return isCameraOnlyMode
}

// 在宿主 Activity 上打开扫码页
class ScannerLauncher : Runnable {
    override fun run() {
        // Does nothing when no host activity is available.
        val activity = UTSAndroid.getUniActivity() ?: return
        activity.startActivity(android.content.Intent(activity, LimeScanCameraActivity::class.java))
    }
}

/**
 * Uses the smaller ratio so the content fits inside the container, and centres it on the other
 * axis. Example: container 1080x1920, content 1000x1000 gives scale 1.08, offsetX 0 and offsetY
 * (1920-1080)/2 = 420. A zero content size divides by zero.
 */
fun scaleAndCenterContent(container: ContainerSize, content: ContainerSize): ContainerScale {
    val scaleX: Number = container.width / content.width
    val scaleY: Number = container.height / content.height
    val scale: Number = Math.min(scaleX, scaleY) // fitCenter 的做法

    val offsetX: Number = (container.width - content.width * scale) / 2
    val offsetY: Number = (container.height - content.height * scale) / 2

    return ContainerScale(
        scale,
        offsetX,
        offsetY
    )
}

fun mapContentCoordinatesToContainer(
    contentX: Number,
    contentY: Number,
    fit: ContainerScale
): ContainerPoint {
    // With the example fit, content point (500,500) maps to (540, 960).
    val containerX = contentX * fit.scale + fit.offsetX
    val containerY = contentY * fit.scale + fit.offsetY
    return ContainerPoint(containerX, containerY)
}

/**
 *  YUV_420_888 数据格式的 plane 数据，不是简单拷贝
 */
fun yuv420888ToNv21(
    buffer0: ByteBuffer,
    buffer1: ByteBuffer,
    buffer2: ByteBuffer,
    width: Number,
    height: Number,
    rowStride0: Number,
    rowStride1: Number,
    pixelStride1: Number
): ByteArray {
    // 重置 position，确保从头读取
    buffer0.rewind();
    buffer1.rewind();
    buffer2.rewind();

    // Full-resolution Y bytes followed by interleaved chroma at quarter resolution. Example:
    // 640x480 gives 307200 + 153600 = 460800 bytes.
    val nv21Data = ByteArray((width * height * 3 / 2).toInt())

    var outIndex: Number = 0
    // Chroma output starts right after the Y block.
    var uvIndex: Number = width * height

    try {
        // 1. 拷贝 Y 数据（考虑 pixelStride=1 和行填充）
        var row: Number = 0
        // A break exits only the column loop, so rows keep advancing even when the output or
        // buffer0 is exhausted.
        while (row < height) {
            var col: Number = 0
            while (col < width) {
                val index = outIndex
                outIndex++
                if (index.toInt() >= nv21Data.size || !buffer0.hasRemaining()) break
                nv21Data[index.toInt()] = buffer0.get()
                col++
            }
            // Skips the bytes each source row has beyond width, clamped to the limit. Example:
            // rowStride0 704 and width 640 skip 64 bytes.
            val rowPadding0 = rowStride0 - width * 1
            if (rowPadding0 > 0 && buffer0.hasRemaining()) {
                buffer0.position(
                    (Math.min(
                        buffer0.position() + rowPadding0,
                        buffer0.limit()
                    )).toInt()
                )
            }
            row++
        }

        // 2. 按 NV21 格式交错拷贝 V 和 U（考虑行填充）
        var uvRow: Number = 0
        // Writes one byte from buffer1 and then one from buffer2 per chroma sample, giving NV21's
        // interleaved pair order.
        while (uvRow < height / 2) {
            var uvCol: Number = 0
            while (uvCol < width / 2) {
                val vIndex = uvIndex
                uvIndex++
                if (vIndex.toInt() >= nv21Data.size || !buffer1.hasRemaining()) break
                nv21Data[vIndex.toInt()] = buffer1.get() // V

                // 跳过像素间隙（如果 pixelStride > 1）
                if (numberEquals(pixelStride1, 2) && buffer1.hasRemaining()) {
                    buffer1.position(
                        (Math.min(
                            buffer1.position() + 1,
                            buffer1.limit()
                        )).toInt()
                    )
                }

                val uIndex = uvIndex
                uvIndex++
                if (uIndex.toInt() >= nv21Data.size || !buffer2.hasRemaining()) break
                nv21Data[uIndex.toInt()] = buffer2.get() // U

                // 跳过像素间隙（如果 pixelStride > 1）
                if (numberEquals(pixelStride1, 2) && buffer2.hasRemaining()) {
                    buffer2.position(
                        (Math.min(
                            buffer2.position() + 1,
                            buffer2.limit()
                        )).toInt()
                    )
                }
                uvCol++
            }

            // 处理 V 和 U 的行填充
            val rowPadding1 = rowStride1 - (width / 2 * pixelStride1)

            if (rowPadding1 > 0) {
                if (buffer1.hasRemaining()) {
                    buffer1.position(
                        (Math.min(
                            buffer1.position() + rowPadding1,
                            buffer1.limit()
                        )).toInt()
                    )
                }
                if (buffer2.hasRemaining()) {
                    buffer2.position(
                        (Math.min(
                            buffer2.position() + rowPadding1,
                            buffer2.limit()
                        )).toInt()
                    )
                }
            }
            uvRow++
        }
    } catch (e: Throwable) {
        // On any exception the partly filled array is still returned.
        console.error("YUV转换异常", e)
    }

    return nv21Data;
}

fun copyImagePlane(plane: Image.Plane): ByteBuffer {
    // Sized to the source capacity. Rewinding the source copies it from index 0 to its limit,
    // which also leaves the source position at its limit. The result is rewound so readers start
    // at 0.
    val result = ByteBuffer.allocateDirect(plane.buffer.capacity())
    result.order(ByteOrder.nativeOrder())
    plane.buffer.rewind()
    result.put(plane.buffer)
    result.rewind()
    return result
}

/**
 * 解析好相册扫码的图片数据后，手动根据屏幕上的图片视觉信息 创建偏移矩阵
 * @param imgView 展示相册图片的 ImageView
 * @param previewView 相册图片展示层
 */
fun getCorrectionMatrixByImageView(imgView: ImageView, previewView: PreviewView, rotationDegrees : Number): Matrix {
    val matrix: Matrix = Matrix()

    // Throws when the ImageView has no drawable.
    val imgWidth: Number = imgView.drawable!!.intrinsicWidth
    val imgHeight: Number = imgView.drawable!!.intrinsicHeight

    //图片顶点坐标，左上 右上 右下 左下
    val imgPoint: FloatArray = floatArrayOf(
        0.0f, 0.0f,
        imgWidth.toFloat(), 0.0f,
        imgWidth.toFloat(), imgHeight.toFloat(),
        0.0f, imgHeight.toFloat()
    )

    //预览顶点坐标，左上 右上 右下 左下
    val previewPoint: FloatArray = floatArrayOf(
        0.0f, 0.0f,
        previewView.width.toFloat(), 0.0f,
        previewView.width.toFloat(), previewView.height.toFloat(),
        0.0f, previewView.height.toFloat()
    )

    //顺时针旋转偏移数量
    val rotationShift = rotationDegrees / 90 * 2

    //图片顶点矩阵偏移
    val originalPreviewPoint = previewPoint.clone()
    // Each 90° of rotation shifts the target corner by one (two array slots). Example: at 90° the
    // shift is 2, so the image's top-left pairs with the preview's top-right; at 270° slot 2 wraps
    // to (2+6)%8 = 0.
    for (i in resolveUTSKeyIterator(imgPoint.indices)) previewPoint[i] =
        originalPreviewPoint[((i + rotationShift) % 8).toInt()]

    // Four point pairs give setPolyToPoly a full perspective mapping of the image corners onto the
    // preview.
    matrix.setPolyToPoly(imgPoint, 0, previewPoint, 0, 4)
    return matrix
}

/**
 * Example: density 3 turns 10dp into 30px. Throws when there is no app context.
 */
fun dp2px(value: Number): Number {
    val scale: Number =
        UTSAndroid.getAppContext()!!.resources!!.displayMetrics.density // 屏幕密度
    return (scale * value)
}

//相机 扫码 图片 偏移
fun getCorrectionMatrix(imageProxy: ImageProxy, previewView: PreviewView): Matrix {

    // 图片原始顶点坐标
    val cropRect = imageProxy.cropRect
    // 旋转的角度
    val rotationDegrees = imageProxy.imageInfo.rotationDegrees
    //原始图片和预览图片 的 矩阵偏移
    val matrix: Matrix = Matrix()

    // 图片顶点坐标 左上 右上 右下 左下
    val imagePoint: FloatArray = floatArrayOf(
        cropRect.left.toFloat(), cropRect.top.toFloat(),
        cropRect.right.toFloat(), cropRect.top.toFloat(),
        cropRect.right.toFloat(), cropRect.bottom.toFloat(),
        cropRect.left.toFloat(), cropRect.bottom.toFloat()
    )

    // 预览顶点坐标 左上 右上 右下 左下
    val previewPoint: FloatArray = floatArrayOf(
        0.0f, 0.0f,
        previewView.width.toFloat(), 0.0f,
        previewView.width.toFloat(), previewView.height.toFloat(),
        0.0f, previewView.height.toFloat()
    )

    //顺时针旋转偏移数量
    val rotationShift = rotationDegrees / 90 * 2

    //图片顶点矩阵偏移
    val originalPreviewPoint = previewPoint.clone()
    // Same corner rotation as above, using the frame's crop rectangle and the rotation reported by
    // CameraX.
    for (i in resolveUTSKeyIterator(imagePoint.indices)) previewPoint[i] =
        originalPreviewPoint[(i + rotationShift) % 8]

    matrix.setPolyToPoly(imagePoint, 0, previewPoint, 0, 4)

    return matrix
}

//用于统一返回点的位置数据 imageProxy 的数据 需要先算偏移
//imagePointX    图片顶点坐标x
//imagePointY    图片顶点坐标y
//rotationShift  顺时针旋转数量
fun calcPoint(
    imgView: ImageView,
    previewView: PreviewView,
    imagePointX: Number,
    imagePointY: Number,
    rotationShift: Number
): CoordinateBounds {

    // 点坐标转换 源文件左上角开始计算
    val imgWidth: Number = imgView.drawable!!.intrinsicWidth
    val imgHeight: Number = imgView.drawable!!.intrinsicHeight

    // Places the point by fitting the drawable's intrinsic size inside the preview, center-style.
    val xy = mapContentCoordinatesToContainer(
        imagePointX,
        imagePointY,
        scaleAndCenterContent(
            ContainerSize(
                previewView.width,
                previewView.height
            ),
            ContainerSize(
                imgWidth,
                imgHeight
            )
        )
    )
    // The mirrored x (preview width minus x) is returned for every nonzero rotationShift. The
    // remaining four fields are always 0.
    val coordinateBounds = CoordinateBounds(
        previewView.width - xy.x,
        xy.y,
        0,
        0,
        0,
        0
    )
    // Only a shift of 0 keeps the unmirrored x.
    if (numberEquals(rotationShift, 0)) {
        return CoordinateBounds(
            xy.x,
            xy.y,
            0,
            0,
            0,
            0
        )
    }
    return coordinateBounds
}


fun createScanLineLayoutListener(
    scanLine: ImageView,
    boxWrap: RelativeLayout
): View.OnLayoutChangeListener {
    // -- 扫描的代码块，非重点--
    scanLine.setImageResource(R.drawable.icon_scan_line)
    // The line is 10dp tall and starts 32dp above the box top, with 16dp side margins.
    var scanLineParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp2px(10).toInt())
    scanLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
    scanLineParams.topMargin = dp2px(-32).toInt()
    val marginSize = 16
    scanLineParams.leftMargin = dp2px(marginSize).toInt()
    scanLineParams.rightMargin = dp2px(marginSize).toInt()
    scanLine.layoutParams = scanLineParams
    scanLine.scaleType = ImageView.ScaleType.CENTER_CROP

    return object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Ignores layouts with no height; the listener stays attached until a layout with
            // positive height arrives.
            if ((bottom - top) <= 0) return
            // Moves from 20% to 80% of the box height; for a 500px box, from 100 to 400.
            val anim1 = TranslateAnimation(
                0f, 0f,
                ((bottom - top) * 0.2).toInt().toFloat(), ((bottom - top) * 0.8).toInt().toFloat()
            )
            anim1.duration = 1800
            anim1.repeatCount = 0
            val anim2 = AlphaAnimation(1f, 0f)
            anim2.duration = 360
            // The fade covers the last 360ms, since 1440 + 360 equals the 1800ms move.
            anim2.startOffset = 1440
            val animation = AnimationSet(false)
            animation.addAnimation(anim1)
            animation.addAnimation(anim2)
            animation.fillAfter = false

            // 动画结束后重新开始，循环播放扫描线
            animation.setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation) {
                }

                // Restarts the same set on end to loop, because repeatCount is 0.
                override fun onAnimationEnd(p0: Animation) {
                    scanLine.clearAnimation()
                    scanLine.startAnimation(animation)
                }

                override fun onAnimationRepeat(p0: Animation) {
                }
            })

            scanLine.startAnimation(animation)

            // Detaches after the first usable layout so the loop is started only once.
            boxWrap.removeOnLayoutChangeListener(this)
        }
    }
}

fun launchQRCodeScanner(
    options: LimeScanCodeOptions?
): Boolean {

    // Set before the launch is posted, so the activity sees the values of this call.
    isCameraOnlyMode = options?.onlyFromCamera ?: false
    scanCodeOptions = options
    // 调起相机扫码
    val activity: Activity? = UTSAndroid.getUniActivity()!!
    // Returns true as soon as the launch is posted, whether or not the activity starts.
    activity?.runOnUiThread(ScannerLauncher())

    return true
}


fun scanCodeByJs(options: LimeScanCodeOptionsJSONObject?) {
    // Each typed callback forwards to the matching JSON callback. Null options pass null, so a
    // permission failure is reported to no one.
    scanCode(
        if (options != null) LimeScanCodeOptions(
            options.onlyFromCamera,
            options.scanType,
            { res: LimeScanCodeSuccess ->
                options!!.success?.invoke(res)
            },
            { res: LimeScanCodeFail ->
                options!!.fail?.invoke(res)
            },
            { res: Any ->
                options!!.complete?.invoke(res)
            }
        ) else null
    )
}

fun scanImageByJs(options: LimeScanImageOptionsJSONObject?) {
    // Null options give scanImage a null path, which takes the invalid-path branch with no
    // callbacks to call.
    scanImage(
        if (options != null) LimeScanImageOptions(
            options.path,
            options.scanType,
            { res: LimeScanCodeSuccess ->
                options!!.success?.invoke(res)
            },
            { res: LimeScanCodeFail ->
                options!!.fail?.invoke(res)
            },
            { res: Any ->
                options!!.complete?.invoke(res)
            }
        ) else null
    )
}
