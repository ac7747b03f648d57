/*
 * Immutable scan result holding the decoded text, format names and area, plus optional image and
 * preview geometry and multi-code capture data.
 */
package uts.lizhaoscanpro.android

import android.graphics.Rect
import android.graphics.RectF

/**
 * Data-class equality and hashing compare previewCornerPoints by array reference, not by contents.
 */
internal data class NativeScanResult(
  val value: String,
  val formatName: String,
  val rawType: String,
  val area: Int,
  val boundsInImage: Rect? = null,
  val sourceImageWidth: Int = 0,
  val sourceImageHeight: Int = 0,
  val previewCenterX: Float? = null,
  val previewCenterY: Float? = null,
  val previewBounds: RectF? = null,
  val previewCornerPoints: FloatArray? = null,
  val multiCodeObservation: MultiCodeObservation? = null,
  val multiCodeUnobservedCapturedAt: Long? = null
)
