/*
 * One recognized code, where value, format and rawType are JsonNotNull and every geometry field is
 * optional and stays null unless set.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ScanResultItem (
    @field:JsonNotNull
    open var value: String,

    @field:JsonNotNull
    open var format: String,

    @field:JsonNotNull
    open var rawType: String,

    open var cornerPoints: UTSArray<Number>? = null,
    open var bounds: ScanRect? = null,
    open var center: ScanPoint? = null,
    open var normalizedBounds: ScanRect? = null,
    open var normalizedCenter: ScanPoint? = null
): UTSObject()
