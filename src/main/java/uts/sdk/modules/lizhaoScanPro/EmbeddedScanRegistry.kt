/*
 * Keeps two process-wide maps that settle which holder owns a scanner id: a full-screen scanner or
 * an embedded component. It also supplies strict readers that turn loosely typed JSON values into
 * rects, points and number arrays, returning null for anything malformed. Per id, a full-screen
 * claim and an embedded registration exclude each other, while a repeat claim by the same holder
 * succeeds. decodeEmbeddedScanResultItems uses the readers on the located JSON payload. It falls
 * back to the single primary code when the payload is plain, cannot be parsed, or yields no usable
 * entry.
 */
package uts.sdk.modules.lizhaoScanPro

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA

/** Ids held by a full-screen scanner. */
val fullScreenScannerIds: Map<String, Boolean> = Map<String, Boolean>()

/** Embedded components by the scannerId they registered under. */
val embeddedScanComponents: Map<String, ScanEmbeddedComponentBridge> = Map<String, ScanEmbeddedComponentBridge>()

/**
 * A full-screen scanner may take an id unless an embedded component holds it; taking it again
 * for a restart succeeds.
 */
fun claimFullScreenScanner(scannerId: String): Boolean {
    if (embeddedScanComponents.has(scannerId)) {
        return false
    }
    // The stored value is always true; code only ever tests whether the key is present.
    fullScreenScannerIds.set(scannerId, true)
    return true
}

fun releaseFullScreenScanner(scannerId: String) {
    // No owner check is made here, unlike unregisterEmbeddedScanComponent, so any caller can free
    // a full-screen id.
    fullScreenScannerIds.delete(scannerId)
}

/**
 * Refused while a full-screen scanner or another component holds the id.
 */
fun registerEmbeddedScanComponent(scannerId: String, bridge: ScanEmbeddedComponentBridge): Boolean {
    val current = embeddedScanComponents.get(scannerId)
    // !== compares object identity. Registering the same bridge object again succeeds, while any
    // other instance is refused, even one whose contents are equal.
    if (fullScreenScannerIds.has(scannerId) || (current != null && current !== bridge)) {
        return false
    }
    embeddedScanComponents.set(scannerId, bridge)
    return true
}

/** Only the bridge that registered the id can free it. */
fun unregisterEmbeddedScanComponent(scannerId: String, bridge: ScanEmbeddedComponentBridge) {
    // The identity check means an unregister call from a bridge that no longer holds the id leaves
    // the current holder's registration in place.
    if (embeddedScanComponents.get(scannerId) === bridge) {
        embeddedScanComponents.delete(scannerId)
    }
}

fun getEmbeddedScanComponent(scannerId: String): ScanEmbeddedComponentBridge? {
    return embeddedScanComponents.get(scannerId)
}

fun readEmbeddedJsonObject(value: Any?): UTSJSONObject? {
    return value as? UTSJSONObject
}

fun readEmbeddedJsonString(source: UTSJSONObject, key: String): String? {
    return source[key] as? String
}

/** Only finite numbers are read; anything else is null. */
fun readEmbeddedJsonNumber(source: UTSJSONObject, key: String): Number? {
    // A string such as "12" is not a Number and so reads as null; NaN and the infinities are
    // refused as well.
    val value = source[key] as? Number ?: return null
    return if (value.toDouble().isFinite()) value else null
}

/** "true" or "false" for a boolean, and "" for anything else. */
fun readEmbeddedJsonBooleanToken(source: UTSJSONObject, key: String): String {
    val value = source[key]
    // There are three outcomes: "true", "false", or "" for a key that is missing, null or not a
    // Boolean. For example, the string "true" gives "".
    return if (value is Boolean) value.toString() else ""
}

/** Normalized values must lie in 0..1; pixel values must not be negative. */
fun isEmbeddedCoordinate(value: Number?, normalized: Boolean): Boolean {
    // Examples: 1.2 passes as a pixel value but fails when normalized; -0.1 fails in both modes;
    // null always fails.
    return value != null && value.toDouble() >= 0 && (!normalized || value.toDouble() <= 1)
}

fun readEmbeddedRect(value: Any?, normalized: Boolean): ScanRect? {
    val source = readEmbeddedJsonObject(value) ?: return null
    val x = readEmbeddedJsonNumber(source, "x")
    val y = readEmbeddedJsonNumber(source, "y")
    val width = readEmbeddedJsonNumber(source, "width")
    val height = readEmbeddedJsonNumber(source, "height")
    // Each value is checked on its own. So a zero-size rect is accepted, and a normalized rect
    // with x 0.8 and width 0.5 passes even though it reaches past 1.
    if (!isEmbeddedCoordinate(x, normalized) || !isEmbeddedCoordinate(y, normalized) ||
        !isEmbeddedCoordinate(width, normalized) || !isEmbeddedCoordinate(height, normalized)) {
        return null
    }
    // These !! cannot throw: isEmbeddedCoordinate has already returned false for any null value.
    return ScanRect(x!!, y!!, width!!, height!!)
}

fun readEmbeddedPoint(value: Any?, normalized: Boolean): ScanPoint? {
    val source = readEmbeddedJsonObject(value) ?: return null
    val x = readEmbeddedJsonNumber(source, "x")
    val y = readEmbeddedJsonNumber(source, "y")
    if (!isEmbeddedCoordinate(x, normalized) || !isEmbeddedCoordinate(y, normalized)) {
        return null
    }
    return ScanPoint(x!!, y!!)
}

/** Exactly size finite numbers, or null. */
fun readEmbeddedNumberArray(value: Any?, size: Int): UTSArray<Number>? {
    if (!UTSArray.isArray(value)) {
        return null
    }
    // isArray has passed, so this cast only fixes the element type to Any?; each element is then
    // tested on its own.
    val source = value as UTSArray<Any?>
    // The length must match exactly; cornerPoints asks for 8. An array of 6 or 10 is rejected
    // whole, never trimmed or padded.
    if (source.size != size) {
        return null
    }
    val numbers = UTSArray<Number>()
    for (item in source) {
        // A single bad element rejects the whole array, so callers never receive a partial list.
        if (item !is Number || !item.toDouble().isFinite()) {
            return null
        }
        numbers.push(item)
    }
    return numbers
}

fun isEmbeddedScanFormat(format: String): Boolean {
    // A format passes only when normalizeAndroidFormat returns it unchanged; "all" and blank
    // strings are refused before that call.
    return format != "all" && format.trim() != "" && normalizeAndroidFormat(format) == format
}

/**
 * The payload is either the plain separator form or the located JSON array that carries each
 * code's position in the component. Without returnAllResults only the primary code is kept.
 */
fun decodeEmbeddedScanResultItems(value: String, format: String, rawType: String, payload: String?, returnAllResults: Boolean): UTSArray<ScanResultItem> {
    // The primary item is built before any parsing, so every fallback path returns this same
    // single item.
    val primary = buildResultItem(value, format, rawType)
    val trimmed = payload?.trim() ?: ""
    // After trimming, anything that does not start with "[" takes the plain path, including a null
    // or empty payload. parseNativeResultItems then receives the untrimmed payload.
    if (!trimmed.startsWith("[")) {
        return if (returnAllResults) parseNativeResultItems(payload, primary) else _uA(primary)
    }
    val items = UTSArray<ScanResultItem>()
    try {
        // Valid JSON that is not an array, such as an object, also falls back to the primary item.
        val parsed = JSON.parse(trimmed) as? UTSArray<Any?> ?: return _uA(primary)
        for (entry in parsed) {
            // Entries that are not objects, or that lack a string value, are skipped; they do not
            // fail the whole list.
            val source = readEmbeddedJsonObject(entry) ?: continue
            val itemValue = readEmbeddedJsonString(source, "value") ?: continue
            val item = buildResultItem(itemValue, readEmbeddedJsonString(source, "format") ?: "", readEmbeddedJsonString(source, "rawType") ?: "")
            item.cornerPoints = readEmbeddedNumberArray(source["cornerPoints"], 8)
            // Pixel fields are read with normalized=false and the normalized fields with true. A
            // normalizedBounds with x 1.5 therefore becomes null, while the item itself is kept.
            item.bounds = readEmbeddedRect(source["bounds"], false)
            item.center = readEmbeddedPoint(source["center"], false)
            item.normalizedBounds = readEmbeddedRect(source["normalizedBounds"], true)
            item.normalizedCenter = readEmbeddedPoint(source["normalizedCenter"], true)
            items.push(item)
        }
    } catch (e: Throwable) {
        // Any exception, such as from malformed JSON, discards the items gathered so far and
        // returns only the primary item.
        return _uA(primary)
    }
    if (items.isEmpty()) {
        return _uA(primary)
    }
    // Without returnAllResults, the first parsed entry is kept together with its position fields,
    // not the primary item built from the plain arguments.
    return if (returnAllResults) items else _uA(items[0])
}
