/*
 * The JSON-object form of SetTorchEnabledOptions, with callbacks held as UTSCallback.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

class SetTorchEnabledOptionsJSONObject : UTSJSONObject() {
    var scannerId: String? = null
    var onError: UTSCallback? = null
    var onOverlayEvent: UTSCallback? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
    /**
     * A plain default of false means enabled can always be read, unlike the lateinit fields in the
     * sibling classes.
     */
    var enabled: Boolean = false
}
