/*
 * Options for posting a payload to an overlay: an optional scanner id, optional error,
 * overlay-event, success, fail and complete callbacks, and a required payload.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PostOverlayMessageOptions (
    var scannerId: String? = null,
    var onError: ((fail: ScanFail) -> Unit)? = null,
    var onOverlayEvent: ((event: Any) -> Unit)? = null,
    var success: ((res: Any) -> Unit)? = null,
    var fail: ((error: ScanFail) -> Unit)? = null,
    var complete: ((result: Any) -> Unit)? = null,
    @JsonNotNull
    var payload: Any,
) : UTSObject()
