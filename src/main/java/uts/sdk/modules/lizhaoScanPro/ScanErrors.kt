package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.Map

/** errSubject of every ScanFailImpl. */
val uniErrorSubject = "lizhao-scan-pro"

/** errMsg for each error code the scanner raises. */
val scanErrors: Map<Number, String> = Map<Number, String>().apply {
    set(9010001, "user canceled")
    set(9010002, "camera permission denied")
    set(9010003, "album permission denied")
    set(9010004, "scanner error")
    set(9010005, "formats cannot be empty")
    set(9010006, "no code recognized")
    set(9010008, "operation cancelled")
    set(9010009, "invalid options")
    set(9010010, "activity unavailable")
    set(9010011, "scanner id occupied")
    set(9010012, "scanner not available")
    set(9010013, "capture failed")
}
