/*
 * Offsets for one control's container, icon and text; each ScanUiLayoutConfig slot holds one.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

open class ScanUiElementLayout (
    open var containerOffset: ScanUiOffset? = null,
    open var iconOffset: ScanUiOffset? = null,
    open var textOffset: ScanUiOffset? = null
): UTSObject()
