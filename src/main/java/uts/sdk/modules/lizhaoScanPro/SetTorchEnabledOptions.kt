package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * enabled defaults to false, so building these options without it requests the torch off.
 */
class SetTorchEnabledOptions (
    var scannerId: String? = null,
    var onError: ((error: ScanFail) -> Unit)? = null,
    var onOverlayEvent: ((event: Any) -> Unit)? = null,
    var success: ((res: Any) -> Unit)? = null,
    var fail: ((res: ScanFail) -> Unit)? = null,
    var complete: ((res: Any) -> Unit)? = null,
    @JsonNotNull
    var enabled: Boolean = false,
): UTSObject()
