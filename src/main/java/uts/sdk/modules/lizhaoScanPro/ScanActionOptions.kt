/*
 * Options for a scan action: the same fields as PostOverlayMessageOptions without the payload,
 * with every field optional and null by default.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

open class ScanActionOptions (
    var scannerId: String? = null,
    var onError: ((fail: ScanFail) -> Unit)? = null,
    var onOverlayEvent: ((event: Any) -> Unit)? = null,
    var success: ((res: Any) -> Unit)? = null,
    var fail: ((error: ScanFail) -> Unit)? = null,
    var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()
