/*
 * Holds the same scan options as a JSON object, but each callback is a generic UTSCallback rather
 * than a typed function, and every field starts null.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class  LimeScanCodeOptionsJSONObject : UTSJSONObject() {

    /**
     * 是否只能从相机扫码，不允许从相册选择图片
     */
    open var onlyFromCamera:Boolean? = null
    open var scanType:UTSArray<String>? = null
    // 成功时的回调
    open var success:UTSCallback? = null
    // 失败时的回调
    open var fail:UTSCallback? = null
    // 完成时的回调
    open var complete:UTSCallback? = null
}
