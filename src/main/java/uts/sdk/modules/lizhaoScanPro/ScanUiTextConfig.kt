/*
 * Holds optional label strings and icon values for a scanner screen. Every field starts as null,
 * so a caller sets only the entries it wants to change.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

class ScanUiTextConfig (
    var tipIcon: String? = null,
    var tipText: String? = null,
    var closeIcon: String? = null,
    var closeText: String? = null,
    var albumIcon: String? = null,
    var albumText: String? = null,
    var torchIcon: String? = null,
    var torchOnText: String? = null,
    var torchOffText: String? = null,
    var torchUnsupportedText: String? = null,
): UTSObject()
