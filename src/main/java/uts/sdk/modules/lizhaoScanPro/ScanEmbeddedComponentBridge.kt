/*
 * Groups the embedded scanner's controls as function properties of one UTSObject, so every
 * operation is called through that object.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.UTSObject

/**
 * Each handler is an open var and can be reassigned; only destroy requires non-null options, and
 * getState returns a ScanEmbeddedState snapshot.
 */
open class ScanEmbeddedComponentBridge(
    open var start: (ScanActionOptions?) -> Unit,
    open var stop: (ScanActionOptions?) -> Unit,
    open var pause: (ScanActionOptions?) -> Unit,
    open var resume: (ScanActionOptions?) -> Unit,
    open var setTorchEnabled: (SetTorchEnabledOptions?) -> Unit,
    open var setZoomRatio: (SetZoomRatioOptions?) -> Unit,
    open var setScanFormats: (SetScanFormatsOptions?) -> Unit,
    open var focusAt: (Number, Number) -> Unit,
    open var getState: () -> ScanEmbeddedState,
    open var selectMultiCodeCandidate: (String) -> Unit,
    open var resumeMultiCodeSelection: () -> Unit,
    open var destroy: (ScanActionOptions) -> Unit
) : UTSObject()
