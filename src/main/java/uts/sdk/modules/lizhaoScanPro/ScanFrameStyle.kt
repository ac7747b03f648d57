package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

/**
 * 内嵌扫码相机的取景框样式选项。
 */
open class ScanFrameStyle (
	open var widthRatio: Number? = null,
	open var heightRatio: Number? = null,
	open var topRatio: Number? = null,
	open var cornerRadius: Number? = null,
	open var showCorners: Boolean? = null,
	open var borderColor: String? = null,
	open var cornerColor: String? = null
) : UTSObject()
