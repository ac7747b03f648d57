/*
 * Carries a zoom-ratio request. The scanner id and the five callbacks (onError, onOverlayEvent,
 * success, fail, complete) are handed unchanged to ScanActionOptions.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull

/**
 * zoomRatio has no default, so callers must always pass it.
 */
class SetZoomRatioOptions (
    scannerId: String? = null,
    onError: ((error: ScanFail) -> Unit)? = null,
    onOverlayEvent: ((event: Any) -> Unit)? = null,
    success: ((res: Any) -> Unit)? = null,
    fail: ((res: ScanFail) -> Unit)? = null,
    complete: ((res: Any) -> Unit)? = null,
    @JsonNotNull
    var zoomRatio: Number,
) : ScanActionOptions(scannerId, onError, onOverlayEvent, success, fail, complete)
