package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 嵌入式扫码相机状态快照。
 */
open class ScanEmbeddedState (
    /** uni-app 节点 viewId。 */
    @JsonNotNull
    open var scannerId: String,
    /** 当前平台标识。 */
    @JsonNotNull
    open var platform: String,
    /** 当前相机状态。 */
    @JsonNotNull
    open var status: String,
    /** 手电筒是否已开启。 */
    @JsonNotNull
    open var torchEnabled: Boolean = false,
    /** 当前缩放倍率。 */
    @JsonNotNull
    open var zoomRatio: Number,
    /** 当前启用的码制列表。 */
    @JsonNotNull
    open var formats: UTSArray<String>,
    /** 是否处于连续扫码模式。 */
    @JsonNotNull
    open var continuous: Boolean = false,
    /** 构建信息。 */
    @JsonNotNull
    open var buildInfo: String
) : UTSObject()
