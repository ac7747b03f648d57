/*
 * One image entry whose src is JsonNotNull, while width, height and tintColor default to null.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ScanUiImageItem (
    @field:JsonNotNull
    open var src: String,

    open var width: Number? = null,
    open var height: Number? = null,
    open var tintColor: String? = null
): UTSObject()
