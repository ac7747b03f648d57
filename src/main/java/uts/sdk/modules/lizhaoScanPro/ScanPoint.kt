package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * A point in the same space as ScanRect: view pixels, or 0..1 when normalized.
 */
open class ScanPoint (
    @field:JsonNotNull
    open var x: Number,

    @field:JsonNotNull
    open var y: Number
): UTSObject()
