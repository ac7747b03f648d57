/*
 * Groups show or hide switches for scanner screen elements. Each switch is a nullable Boolean, so
 * an unset value (null) stays distinct from an explicit false.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

/**
 * All ten switches default to null when the constructor is called without arguments.
 */
class ScanUiVisibilityConfig (
    var showCloseButton: Boolean? = null,
    var showAlbumButton: Boolean? = null,
    var showTorchButton: Boolean? = null,
    var showContinuousButton: Boolean? = null,
    var showTip: Boolean? = null,
    var showFocusIndicator: Boolean? = null,
    var showMaskOverlay: Boolean? = null,
    var showScanFrameBorder: Boolean? = null,
    var showScanFrameCorners: Boolean? = null,
    var showScanLine: Boolean? = null,
): UTSObject()
