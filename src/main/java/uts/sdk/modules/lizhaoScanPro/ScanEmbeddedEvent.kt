package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 嵌入式扫码相机事件载荷。
 */
open class ScanEmbeddedEvent (
    /** uni-app 节点 viewId。 */
    @JsonNotNull
    open var scannerId: String,
    /** 事件生成时间戳。 */
    @JsonNotNull
    open var timestamp: Number,
    /** 事件发生时的状态快照。 */
    @JsonNotNull
    open var state: ScanEmbeddedState,
    /** 平台私有细节。 */
    open var details: Any ? = null
) : UTSObject()
