/*
 * Unit tests for the scan module's pure rules under Robolectric. They cover format-name
 * normalisation, native result payload encoding and decoding, multi-code selection event parsing,
 * error-code resolution, stale-task and id-ownership checks, result sorting and de-duplication,
 * and the policies that hold a lone code and crop around unread ones. Some helpers keep global
 * state, so the stale-task test resets the album token and releases the ids it registers.
 */
package uts.sdk.modules.lizhaoScanPro

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.lizhaoscanpro.android.NativeScanResult
import uts.lizhaoscanpro.android.ScanMultiCodeCropPolicy
import uts.lizhaoscanpro.android.ScanMultiCodePendingPolicy
import uts.lizhaoscanpro.android.buildResultDedupeKey
import uts.lizhaoscanpro.android.encodeLocatedNativeResultsPayload
import uts.lizhaoscanpro.android.encodeNativeResultsPayload
import uts.lizhaoscanpro.android.normalizeBarcodeValue
import uts.lizhaoscanpro.android.parseRequestedFormats
import uts.lizhaoscanpro.android.passesLengthFilter
import uts.lizhaoscanpro.android.sortBarcodeResults

@RunWith(RobolectricTestRunner::class)
class ScanRulesTest {
    @Test
    fun formatNamesAreNormalisedAndMatched() {
        // One unknown name turns the whole list into __invalid__, even next to a valid one. all
        // anywhere, or a list of only blank entries, yields all.
        assertEquals(_uA("__invalid__"), normalizeAndroidFormats(_uA("qrCode", "foo")))
        assertEquals(_uA("all"), normalizeAndroidFormats(_uA("foo", "all")))
        assertEquals(_uA("all"), normalizeAndroidFormats(_uA(" ")))
        // Blank entries are dropped before joining with commas.
        assertEquals("qrCode,ean13", joinFormats(_uA("qrCode", " ", "ean13")))
        // A upcE code satisfies a request for upcA. __invalid__ matches nothing.
        assertTrue(matchesRequestedFormat("upcE", _uA("upcA")))
        assertFalse(matchesRequestedFormat("qrCode", _uA("__invalid__")))
        assertFalse(matchesRequestedFormat("qrCode", _uA("ean13")))
        // Entries in the comma list are trimmed. Unlike normalizeAndroidFormats, all next to a
        // specific format gives just that format.
        assertEquals(setOf("__invalid__"), parseRequestedFormats("qrCode, foo"))
        assertEquals(setOf("qrCode"), parseRequestedFormats("all,qrCode"))
        // Only exact format names count: all and a differently cased name are both rejected.
        assertTrue(isEmbeddedScanFormat("dataMatrix") && !isEmbeddedScanFormat("all") && !isEmbeddedScanFormat("QRCode"))
    }

    @Test
    fun nativePayloadsRoundTripIntoResultItems() {
        val results = listOf(NativeScanResult("A", "qrCode", "qrCode", 10), NativeScanResult("B\u001Fx", "ean13", "ean13", 5))
        // The U+001F inside a value comes back as a space.
        val items = parseNativeResultItems(encodeNativeResultsPayload(results), buildResultItem("fallback", "qrCode", "qrCode"))
        assertEquals(listOf("A", "B x"), items.map { it.value })
        assertEquals("ean13", items[1].format)
        // A payload with no decodable item gives the fallback item alone.
        assertEquals(listOf("fallback"), parseNativeResultItems("\u001E\u001Eonly", buildResultItem("fallback", " ", "t")).map { it.value })
        // A null payload also gives the fallback, and its blank format becomes all.
        assertEquals("all", parseNativeResultItems(null, buildResultItem("x", " ", "t"))[0].format)
        // With the final flag false, only one item is kept even though the payload has two.
        val frame = buildFrameResult("rules-frame", "A", "qrCode", "qrCode", encodeNativeResultsPayload(results), false)
        assertEquals(1, frame.results.size)
    }

    @Test
    fun locatedPayloadsCarryPositionsIntoTheComponentsItems() {
        val located = NativeScanResult("A", "qrCode", "qrCode", 100, Rect(0, 0, 10, 10), 100, 100, 50f, 50f,
            RectF(40f, 40f, 60f, 60f), floatArrayOf(40f, 40f, 60f, 40f, 60f, 60f, 40f, 60f))
        val second = located.copy(value = "B", previewBounds = RectF(0f, 0f, 20f, 20f))
        // Encoded against 200 and 100. normalizedBounds.x below works out as the preview left edge
        // 40 divided by 200, which is 0.2.
        val payload = encodeLocatedNativeResultsPayload(listOf(located, second), 200, 100)!!
        val all = decodeEmbeddedScanResultItems("A", "qrCode", "qrCode", payload, true)
        assertEquals(listOf("A", "B"), all.map { it.value })
        assertEquals(0.2, all[0].normalizedBounds!!.x.toDouble(), 1e-6)
        assertEquals(8, all[0].cornerPoints!!.size)
        // Passing false keeps only the first item.
        assertEquals(1, decodeEmbeddedScanResultItems("A", "qrCode", "qrCode", payload, false).size)
        // Without positions the plain form is sent, and the items have none.
        val plain = encodeLocatedNativeResultsPayload(listOf(located, second.copy(previewBounds = null)), 200, 100)
        assertNull(decodeEmbeddedScanResultItems("A", "qrCode", "qrCode", plain, true)[0].bounds)
    }

    /**
     * Builds one selection event as JSON. candidates = false gives an empty candidates array, and
     * format sets the single candidate's format.
     */
    private fun selectionJson(frozen: Boolean, format: String = "qrCode", candidates: Boolean = true) = """
        {"scannerId":"c","timestamp":5,"selectionId":"s1","frozen":$frozen,"coordinateSpace":"component","unit":"px",
         "viewWidth":200,"viewHeight":100,"candidates":[${if (!candidates) "" else """
         {"id":"1","value":"v","format":"$format","rawType":"qrCode","bounds":{"x":1,"y":2,"width":3,"height":4},
          "center":{"x":2,"y":4},"cornerPoints":[1,2,3,2,3,6,1,6],"normalizedBounds":{"x":0.1,"y":0.1,"width":0.2,"height":0.2},
          "normalizedCenter":{"x":0.2,"y":0.2}}"""}]}"""

    @Test
    fun multiCodeSelectionEventsAreDecodedAllOrNothing() {
        val event = decodeEmbeddedMultiCodeSelectionEvent(selectionJson(true))!!
        assertTrue(event.frozen)
        assertEquals("v", event.candidates[0].value)
        assertEquals(3, event.candidates[0].bounds.width)
        // One candidate with a format outside the exact list rejects the whole event.
        assertNull(decodeEmbeddedMultiCodeSelectionEvent(selectionJson(true, format = "QR")))
        // A frozen event must have candidates, but an unfrozen one may have none.
        assertNull(decodeEmbeddedMultiCodeSelectionEvent(selectionJson(true, candidates = false)))
        assertEquals(0, decodeEmbeddedMultiCodeSelectionEvent(selectionJson(false, candidates = false))!!.candidates.size)
        // frozen given as a string, or a blank input, also yields null.
        assertNull(decodeEmbeddedMultiCodeSelectionEvent(selectionJson(true).replace("\"frozen\":true", "\"frozen\":\"yes\"")))
        assertNull(decodeEmbeddedMultiCodeSelectionEvent(" "))
    }

    @Test
    fun errorDetailsMapToTheirCodes() {
        // A leading numeric code wins over the words after it.
        assertEquals(9010013, resolveErrorCode("9010013: permission denied"))
        assertEquals(9010002, resolveErrorCode("camera permission denied"))
        assertEquals(9010008, resolveErrorCode("user cancelled"))
        assertEquals(9010004, resolveErrorCode("camera init failed: boom"))
        // NoClassDefFoundError maps to 9010004, even though the details also contain permission
        // denied.
        assertEquals(9010004, resolveAlbumErrorCode(normalizeNativeErrorDetails("NoClassDefFoundError permission denied")))
        // In the album path a denied permission gives 9010003, not the 9010002 of the camera path.
        assertEquals(9010003, resolveAlbumErrorCode("permission denied"))
        assertEquals(9010006, resolveAlbumErrorCode("album decode failed: no code recognized"))
        // errMsg comes from the code, not from the details argument x. An unknown code such as 1
        // has an empty message.
        val fail = ScanFailImpl(9010011, "x")
        assertEquals("scanner id occupied", fail.errMsg)
        assertEquals(uniErrorSubject, fail.errSubject)
        assertEquals("", ScanFailImpl(1).errMsg)
    }

    @Test
    fun staleTasksPicksAndHeldIdsAreRefused() {
        val options = AndroidScanOptionsNormalized()
        // The two tasks share one id. Only the one stored in activeScanTasks, with number 2, is
        // current.
        val old = ActiveScanTask("stale", 1, options)
        val current = ActiveScanTask("stale", 2, options)
        activeScanTasks.set("stale", current)
        assertFalse(isCurrentActiveScanTask(old))
        assertTrue(isCurrentActiveScanTask(current))
        // An album pick is current only when its token equals activeAlbumPickOperationToken.
        activeAlbumPickOperationToken = 7
        assertFalse(isCurrentAlbumPickOperation(PendingAlbumPickTask(6, null, "p", options, "", _uA())))
        assertTrue(isCurrentAlbumPickOperation(PendingAlbumPickTask(7, null, "p", options, "", _uA())))
        // A pick started from a scanner also needs its scanner task to be current, and the other
        // task is not in activeScanTasks.
        assertFalse(isCurrentAlbumPickOperation(PendingAlbumPickTask(7, ActiveScanTask("other", 1, options), "p", options, "", _uA(), fromScanner = true)))
        // Reset so later checks see no active pick.
        activeAlbumPickOperationToken = 0
        val bridge = LizhaoScanProComponent(null, null, null).createComponentBridge()
        // A full-screen claim and an embedded registration exclude each other for the same id, in
        // either order.
        assertTrue(claimFullScreenScanner("held"))
        assertFalse(registerEmbeddedScanComponent("held", bridge))
        releaseFullScreenScanner("held")
        assertTrue(registerEmbeddedScanComponent("held", bridge))
        assertFalse(claimFullScreenScanner("held"))
        // A second bridge can't take a registered id. Unregistering with a different bridge leaves
        // the owner in place.
        assertFalse(registerEmbeddedScanComponent("held", LizhaoScanProComponent(null, null, null).createComponentBridge()))
        unregisterEmbeddedScanComponent("held", LizhaoScanProComponent(null, null, null).createComponentBridge())
        assertEquals(bridge, getEmbeddedScanComponent("held"))
        unregisterEmbeddedScanComponent("held", bridge)
        assertNull(getEmbeddedScanComponent("held"))
    }

    @Test
    fun frameResultsAreFilteredSortedAndDeduplicated() {
        // The minimum length applies to the Code 128 value but not to the QR value.
        assertTrue(passesLengthFilter("12", "qrCode", 6))
        assertFalse(passesLengthFilter("12", "code128", 6))
        // The ]C1 prefix is stripped only for code128.
        assertEquals("012345", normalizeBarcodeValue("]C1012345", "code128"))
        assertEquals("]C1012345", normalizeBarcodeValue("]C1012345", "qrCode"))
        val results = mutableListOf(NativeScanResult("small", "qrCode", "qrCode", 10), NativeScanResult("1234", "ean8", "ean8", 5),
            NativeScanResult("big", "qrCode", "qrCode", 90), NativeScanResult("123456", "ean13", "ean13", 1))
        sortBarcodeResults(results)
        // The QR codes come first, larger number before smaller. The ean13 comes before the ean8,
        // even though the ean8 has the larger number.
        assertEquals(listOf("big", "small", "123456", "1234"), results.map { it.value })
        // Without all-results the key is the first value; with it, the key is all values joined by
        // |.
        assertEquals("big", buildResultDedupeKey(results, false))
        assertEquals("big|small|123456|1234", buildResultDedupeKey(results, true))
    }

    @Test
    fun aLoneCodeIsHeldUntilConfirmedAndOnlyCodesApartAreCropped() {
        val policy = ScanMultiCodePendingPolicy()
        policy.observe(1_000, 1_000, "e", "A", false)
        assertFalse(policy.shouldWait(1_000))
        // After an observation with the flag set, shouldWait reports a wait, though the earlier
        // one without it did not.
        policy.observe(1_100, 1_100, "e", "A", true)
        assertTrue(policy.shouldWait(1_100))
        // Observations up to 1_400 do not yet confirm A, but by 1_950 they do.
        listOf(1_200L, 1_300L, 1_400L).forEach { policy.observe(it, it, "e", "A", false) }
        assertFalse(policy.confirms("A", 1_400, 1_400))
        listOf(1_700L, 1_950L).forEach { policy.observe(it, it, "e", "A", false) }
        assertTrue(policy.confirms("A", 1_950, 1_950))
        // confirms depends on both time arguments: moving the first one back to 1_700 while
        // keeping 1_950 fails.
        assertFalse(policy.confirms("A", 1_700, 1_950))
        // A change of key makes shouldWait true again, even with the flag clear.
        policy.observe(2_000, 2_000, "zoomed", "A", false)
        assertTrue(policy.shouldWait(2_000))

        // Turns an integer Rect into the corner array the crop policy works on.
        fun box(left: Float, top: Float, right: Float, bottom: Float) = ScanMultiCodeCropPolicy.corners(Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()))
        val read = listOf(box(0f, 0f, 100f, 100f))
        // A box counts as independent only if it overlaps no read box, and never when nothing has
        // been read yet.
        assertTrue(ScanMultiCodeCropPolicy.independent(box(300f, 0f, 400f, 100f), read))
        assertFalse(ScanMultiCodeCropPolicy.independent(box(50f, 0f, 150f, 100f), read))
        assertFalse(ScanMultiCodeCropPolicy.independent(box(300f, 0f, 400f, 100f), emptyList()))
        // The 100x80 box grows by 20% of its size on each side, 20 horizontally and 16 vertically.
        // That gives 80..220 by 84..196.
        assertEquals(Rect(80, 84, 220, 196), ScanMultiCodeCropPolicy.paddedCrop(box(100f, 100f, 200f, 180f), 1000, 800))
        // A 300x20 strip yields no crop.
        assertNull(ScanMultiCodeCropPolicy.paddedCrop(box(100f, 100f, 400f, 120f), 1000, 800))
        // Rotating by 90, shifting right by 480 and then halving gives an invertible matrix, so
        // the round trip below must come back within 0.01.
        val mapping = Matrix().apply { postRotate(90f); postTranslate(480f, 0f); postScale(0.5f, 0.5f) }
        val upright = box(40f, 60f, 140f, 160f)
        val preview = ScanMultiCodeCropPolicy.uprightToPreview(upright, mapping, 640, 480, 90)!!
        ScanMultiCodeCropPolicy.previewToUpright(preview, mapping, 640, 480, 90)!!.forEachIndexed { i, value -> assertEquals(upright[i], value, 0.01f) }
    }
}
