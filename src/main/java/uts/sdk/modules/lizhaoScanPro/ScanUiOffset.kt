package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

/**
 * An offset in dp; either axis may be left out.
 */
open class ScanUiOffset (
    open var x: Number? = null,
    open var y: Number? = null
): UTSObject()
