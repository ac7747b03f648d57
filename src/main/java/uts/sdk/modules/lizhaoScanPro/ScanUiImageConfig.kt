/*
 * Groups one optional ScanUiImageItem per control, with separate torch entries for the on, off and
 * unsupported states.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

open class ScanUiImageConfig (
    open var tip: ScanUiImageItem? = null,
    open var close: ScanUiImageItem? = null,
    open var album: ScanUiImageItem? = null,
    open var torchOn: ScanUiImageItem? = null,
    open var torchOff: ScanUiImageItem? = null,
    open var torchUnsupported: ScanUiImageItem? = null
): UTSObject()
