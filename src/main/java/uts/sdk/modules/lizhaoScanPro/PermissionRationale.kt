/*
 * Optional title and message texts for the camera and album permission rationales, each null
 * unless set.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

open class PermissionRationale (
    var cameraTitle: String? = null,
    var cameraMessage: String? = null,
    var albumTitle: String? = null,
    var albumMessage: String? = null,
) : UTSObject()
