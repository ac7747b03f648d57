/*
 * Holds the same fields as SetScanFormatsOptions as a UTSJSONObject. Its callbacks are typed as
 * UTSCallback rather than Kotlin function types.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

class SetScanFormatsOptionsJSONObject : UTSJSONObject() {
    var scannerId: String? = null
    var onError: UTSCallback? = null
    var onOverlayEvent: UTSCallback? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
    /**
     * formats is lateinit, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var formats: UTSArray<String>
}
