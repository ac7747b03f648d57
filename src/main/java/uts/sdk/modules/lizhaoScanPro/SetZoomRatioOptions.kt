package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * zoomRatio has no default, so it must be supplied; typed as Number, it accepts Int or Double.
 */
class SetZoomRatioOptions (
    var scannerId: String? = null,
    var onError: ((error: ScanFail) -> Unit)? = null,
    var onOverlayEvent: ((event: Any) -> Unit)? = null,
    var success: ((res: Any) -> Unit)? = null,
    var fail: ((res: ScanFail) -> Unit)? = null,
    var complete: ((res: Any) -> Unit)? = null,
    @JsonNotNull
    var zoomRatio: Number,
): UTSObject()
