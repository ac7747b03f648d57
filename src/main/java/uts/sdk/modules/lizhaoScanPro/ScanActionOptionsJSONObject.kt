/*
 * JSON-object counterpart of ScanActionOptions: a nullable scanner id and five nullable
 * UTSCallback fields in place of typed function parameters.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ScanActionOptionsJSONObject : UTSJSONObject() {
    var scannerId: String? = null
    var onError: UTSCallback? = null
    var onOverlayEvent: UTSCallback? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
