/*
 * Holds what a pending album pick needs: an operation token, the owning scan task if any, the
 * scanner id, normalized options, and the formats both as a CSV string and as an array.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * ownerTask is the only nullable field, and the three flags default to false.
 */
open class PendingAlbumPickTask (
    @JsonNotNull
    var operationToken: Number,
    var ownerTask: ActiveScanTask? = null,
    @JsonNotNull
    var scannerId: String,
    @JsonNotNull
    var options: AndroidScanOptionsNormalized,
    @JsonNotNull
    var formatsCsv: String,
    @JsonNotNull
    var formats: UTSArray<String>,
    @JsonNotNull
    var returnAllResults: Boolean = false,
    @JsonNotNull
    var fromScanner: Boolean = false,
    @JsonNotNull
    var silentCancel: Boolean = false,
) : UTSObject()
