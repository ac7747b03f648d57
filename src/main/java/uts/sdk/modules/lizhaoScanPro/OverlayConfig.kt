/*
 * Overlay settings, each optional and null unless set: enable flag, HTML URL, bridge name and
 * user-agent suffix.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

open class OverlayConfig (
    var enabled: Boolean? = null,
    var htmlUrl: String? = null,
    var bridgeName: String? = null,
    var userAgentSuffix: String? = null,
) : UTSObject()
