/*
 * Records the live state of an Android scanner session: run and pause flags, frame count,
 * continuous-scan settings, accepted formats, result options, torch, zoom and focus lock.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Each Boolean defaults to false, while frameIndex, continuousIntervalMs, zoomRatio and formats
 * have no default and must be given at construction.
 */
open class AndroidScannerState (
    @JsonNotNull
    var running: Boolean = false,
    @JsonNotNull
    var paused: Boolean = false,
    @JsonNotNull
    var frameIndex: Number,
    @JsonNotNull
    var continuous: Boolean = false,
    @JsonNotNull
    var continuousIntervalMs: Number,
    @JsonNotNull
    var formats: UTSArray<String>,
    @JsonNotNull
    var returnAllResults: Boolean = false,
    @JsonNotNull
    var enableMultiCodeSelection: Boolean = false,
    @JsonNotNull
    var torchEnabled: Boolean = false,
    @JsonNotNull
    var zoomRatio: Number,
    @JsonNotNull
    var nearFocusLock: Boolean = false,
) : UTSObject()
