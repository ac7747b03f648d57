/*
 * The JSON-object counterpart of SetZoomRatioOptions, with its callbacks held as UTSCallback.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

class SetZoomRatioOptionsJSONObject : UTSJSONObject() {
    var scannerId: String? = null
    var onError: UTSCallback? = null
    var onOverlayEvent: UTSCallback? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
    /**
     * zoomRatio has no default, so it is lateinit; reading it before assignment throws.
     */
    lateinit var zoomRatio: Number
}
