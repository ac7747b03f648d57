/*
 * Declares the plain objects passed between the scanner plug-in and the page. They cover success
 * and failure payloads, image-recognition options in two forms (typed Kotlin function fields, or
 * UTSCallback fields on a UTSJSONObject), and a photo result whose parallel arrays describe each
 * code found. The remaining small types carry a size, a fit-centre scale with its x and y offsets,
 * and points. These are what code positions from the image pass through when they are mapped into
 * the preview container.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/* 扫码成功结果：码内容与类型（qrCode、barCode、datamatrix、pdf417） */
open class LimeScanCodeSuccess (
    open var text: String,
    open var scanType: String
) : UTSObject()

/* 失败结果 */
open class LimeScanCodeFail (
    open var errCode: Number,
    open var errMsg: String
) : UTSObject()

/* 图片识别参数 */
open class LimeScanImageOptions (
    // 图片路径：本地路径、file:// 或 unifile://
    open var path: String? = null,
    open var scanType: UTSArray<String>? = null,
    open var success: ((res: LimeScanCodeSuccess) -> Unit)? = null,
    open var fail: ((res: LimeScanCodeFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

/* 与 LimeScanImageOptions 相同，回调为 UTSCallback */
open class LimeScanImageOptionsJSONObject : UTSJSONObject() {
    /**
     * The keys are the same as in LimeScanImageOptions. Here they are mutable fields of a
     * UTSJSONObject subclass rather than constructor parameters, and each one starts as null.
     */
    open var path: String? = null
    open var scanType: UTSArray<String>? = null
    /**
     * For callers that pass JS functions, UTSCallback takes the place of the typed function fields
     * of LimeScanImageOptions.
     */
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}

/* 图片识别结果：各数组按下标对应同一个码 */
open class LimeScanCodePhotoResult (
    open var imageUrl: String,
    open var points: UTSArray<Any>,
    open var bounds: UTSArray<LimeScanCodePhotoResultBound>,
    open var text: UTSArray<String>,
    open var scanType: UTSArray<String>
) : UTSObject()

/* 码的宽高与中心点；中心点会被换算到预览坐标 */
open class LimeScanCodePhotoResultBound (
    open var width: Number,
    open var height: Number,
    open var centerX: Number,
    open var centerY: Number
) : UTSObject()

/* 换算后的点坐标，只使用 x、y */
open class CoordinateBounds (
    open var x: Number,
    open var y: Number,
    open var width: Number,
    open var height: Number,
    open var centerX: Number,
    open var centerY: Number
) : UTSObject()

/* 容器或内容的尺寸 */
open class ContainerSize (
    open var width: Number,
    open var height: Number
) : UTSObject()

/* fitCenter 的缩放与偏移 */
open class ContainerScale (
    open var scale: Number,
    open var offsetX: Number,
    open var offsetY: Number
) : UTSObject()

/* 容器内的点 */
open class ContainerPoint (
    open var x: Number,
    open var y: Number
) : UTSObject()
