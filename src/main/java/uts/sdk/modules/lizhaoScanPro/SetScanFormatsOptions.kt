/*
 * Options for a set-formats call: the scanner id and the five callbacks pass unchanged to
 * ScanActionOptions. Only formats is added here.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray

/**
 * formats has no default, so every construction must supply a list.
 */
class SetScanFormatsOptions (
    scannerId: String? = null,
    onError: ((error: ScanFail) -> Unit)? = null,
    onOverlayEvent: ((event: Any) -> Unit)? = null,
    success: ((res: Any) -> Unit)? = null,
    fail: ((res: ScanFail) -> Unit)? = null,
    complete: ((res: Any) -> Unit)? = null,
    @JsonNotNull
    var formats: UTSArray<String>,
) : ScanActionOptions(scannerId, onError, onOverlayEvent, success, fail, complete)
