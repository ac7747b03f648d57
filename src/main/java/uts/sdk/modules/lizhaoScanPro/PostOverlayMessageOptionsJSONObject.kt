/*
 * JSON-object form of the overlay message options, with every callback held as an untyped
 * UTSCallback instead of a typed function.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PostOverlayMessageOptionsJSONObject : UTSJSONObject() {
    var scannerId: String? = null
    var onError: UTSCallback? = null
    var onOverlayEvent: UTSCallback? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
    /**
     * Because payload is lateinit, reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var payload: Any
}
