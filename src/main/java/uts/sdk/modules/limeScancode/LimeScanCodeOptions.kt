package uts.sdk.modules.limeScancode

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/* 调用参数 */
open class LimeScanCodeOptions (
    /**
     * 是否只能从相机扫码，不允许从相册选择图片
     */
    open var onlyFromCamera:Boolean? = null,
    open var scanType:UTSArray<String>? = null,
	// 成功时的回调
    open var success:((res:LimeScanCodeSuccess)->Unit)? = null,
    // 失败时的回调
    open var fail:((res:LimeScanCodeFail)->Unit)? = null,
    // 完成时的回调
    open var complete:((res:Any)->Unit)? = null,
) : UTSObject()
