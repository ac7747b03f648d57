/*
 * Rectangle given by origin and size, used for an item's bounds and normalizedBounds; all four
 * fields are JsonNotNull.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ScanRect (
    @field:JsonNotNull
    open var x: Number,

    @field:JsonNotNull
    open var y: Number,

    @field:JsonNotNull
    open var width: Number,

    @field:JsonNotNull
    open var height: Number
): UTSObject()
