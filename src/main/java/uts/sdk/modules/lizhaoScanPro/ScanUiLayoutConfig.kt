/*
 * Groups a ScanUiElementLayout for each of five controls; ScanOptionsJSONObject.uiLayoutConfig
 * carries it, and unset entries stay null.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

open class ScanUiLayoutConfig (
    open var close: ScanUiElementLayout? = null,
    open var album: ScanUiElementLayout? = null,
    open var continuous: ScanUiElementLayout? = null,
    open var torch: ScanUiElementLayout? = null,
    open var tip: ScanUiElementLayout? = null
): UTSObject()
