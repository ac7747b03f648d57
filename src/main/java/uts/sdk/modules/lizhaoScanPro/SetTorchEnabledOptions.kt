/*
 * Carries a torch request: the scanner id and the callbacks go to ScanActionOptions. enabled
 * defaults to false, so leaving it out yields false.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull

class SetTorchEnabledOptions (
    scannerId: String? = null,
    onError: ((error: ScanFail) -> Unit)? = null,
    onOverlayEvent: ((event: Any) -> Unit)? = null,
    success: ((res: Any) -> Unit)? = null,
    fail: ((res: ScanFail) -> Unit)? = null,
    complete: ((res: Any) -> Unit)? = null,
    @JsonNotNull
    var enabled: Boolean = false,
) : ScanActionOptions(scannerId, onError, onOverlayEvent, success, fail, complete)
