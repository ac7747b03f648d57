package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * JS 侧连续扫码帧回调载荷。
 */
open class ScanFrameResult (
	/** 发出该帧的 uni-app 节点 viewId。 */
	@JsonNotNull
	open var scannerId: String,
	/** 帧时间戳。 */
	@JsonNotNull
	open var timestamp: Number,
	/** 当前会话内递增的帧序号。 */
	@JsonNotNull
	open var frameIndex: Number,
	/** 本帧中的可见候选码。 */
	@JsonNotNull
	open var results: UTSArray<ScanResultItem>,
	open var imagePath: String? = null,
	open var imageWidth: Number? = null,
	open var imageHeight: Number? = null
) : UTSObject()
