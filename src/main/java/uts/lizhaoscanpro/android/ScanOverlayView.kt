/*
 * Draws a scan overlay: a dimming mask with a rounded cut-out, an optional frame border and corner
 * brackets, an animated horizontal beam sweeping down the frame, and a tip pill holding an icon
 * and text below the frame. Each onDraw recomputes the frame rectangle from clamped ratios of the
 * view size and passes it to the corner, beam and tip helpers. The beam's position and opacity
 * come from the time elapsed since its first drawn frame. While the beam is shown, the view
 * requests another frame at the end of every draw. Beam gradients live in three paints and are
 * rebuilt only when the beam's horizontal extent moves by half a pixel or more.
 */
package uts.lizhaoscanpro.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.abs

/**
 * Colors, sizes and flags are fixed here at construction; after that only the beam shaders, beam
 * paint alphas and the animation timing change.
 */
internal class ScanOverlayView(
    activity: Activity,
    scanLineColor: Int,
    private val tipText: String,
    private val tipIconBitmap: Bitmap?,
    private val tipLayout: UiElementLayout,
    private val showTip: Boolean,
    private val showMaskOverlay: Boolean,
    private val showScanFrameBorder: Boolean,
    private val showScanFrameCorners: Boolean,
    private val showScanLine: Boolean,
    private val scanFrameStyle: ScanFrameStyle
) : View(activity) {
    private val density = resources.displayMetrics.density
    /**
     * Rebuilds the color without its alpha channel, so it is fully opaque and later withAlpha
     * calls scale from 255, e.g. 0x40FF0000 becomes 0xFFFF0000.
     */
    private val scanLineToneColor = Color.rgb(
        Color.red(scanLineColor),
        Color.green(scanLineColor),
        Color.blue(scanLineColor)
    )
    /**
     * Moves each channel 65% of the way to 255; a channel of 0 becomes 165, because 255 × 0.65 =
     * 165.75 is truncated.
     */
    private val scanLineHighlightColor = blendTowardsWhite(scanLineToneColor, 0.65f)

    private val maskPaint = Paint().apply {
        color = Color.parseColor("#80000000")
    }

    /**
     * Reused and reset on every draw instead of being allocated per frame.
     */
    private val maskPath = Path()

    private val framePaint = Paint().apply {
        // A border color from the style wins; otherwise the highlight color at 22% of its alpha is
        // used.
        color = scanFrameStyle.borderColor ?: withAlpha(scanLineHighlightColor, 0.22f)
        style = Paint.Style.STROKE
        strokeWidth = 1.2f * density
        isAntiAlias = true
    }

    /**
     * Drawn under cornerPaint with a wider stroke, so a softer halo shows 1.25dp beyond each side
     * of the 3dp bracket, since (5.5 − 3) / 2 = 1.25.
     */
    private val cornerGlowPaint = Paint().apply {
        color = withAlpha(scanFrameStyle.cornerColor ?: scanLineToneColor, 0.34f)
        style = Paint.Style.STROKE
        strokeWidth = 5.5f * density
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }

    private val cornerPaint = Paint().apply {
        color = withAlpha(scanFrameStyle.cornerColor ?: scanLineHighlightColor, 0.92f)
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }

    /**
     * The three beam paints get their shaders in ensureBeamShaders and their alpha in drawScanBeam
     * on every frame.
     */
    private val lineCorePaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val lineGlowPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val lineSpecularPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val tipPaint = Paint().apply {
        color = withAlpha(Color.WHITE, 0.96f)
        textAlign = Paint.Align.LEFT
        textSize = 15f * density
        isAntiAlias = true
    }

    private val tipBackgroundPaint = Paint().apply {
        color = withAlpha(Color.BLACK, 0.28f)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val tipOutlinePaint = Paint().apply {
        color = withAlpha(scanLineHighlightColor, 0.20f)
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
        isAntiAlias = true
    }

    /**
     * One top-to-bottom sweep lasts 1900 ms; the boot duration fades in only the very first sweep.
     */
    private val scanLineCycleDurationMs = 1900L
    private val scanLineBootDurationMs = 420L
    /**
     * Negative means the beam has not been drawn yet; onDraw latches the start time on the first
     * beam frame.
     */
    private var scanLineStartAtMs = -1L
    /**
     * NaN makes the first cache comparison false, because abs(NaN − x) < 0.5 is false, so the
     * first call always builds the shaders.
     */
    private var cachedBeamLeft = Float.NaN
    private var cachedBeamRight = Float.NaN

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Ratios are clamped so out-of-range style values still give a frame that fits the view.
        val safeWidthRatio = scanFrameStyle.widthRatio.coerceIn(0.30f, 0.90f)
        val safeHeightRatio = scanFrameStyle.heightRatio.coerceIn(0.25f, 0.85f)
        val safeTopRatio = scanFrameStyle.topRatio.coerceIn(0.05f, 0.70f)
        val frameWidth = (w * safeWidthRatio).coerceAtLeast(1f)
        val frameHeight = (h * safeHeightRatio).coerceAtLeast(1f)
        val left = ((w - frameWidth) / 2f).coerceAtLeast(0f)
        // For example, w = 1080 and h = 1920 with ratios 0.7, 0.4 and 0.2 give frameWidth 756,
        // left 162, frameHeight 768 and top 384, which is under the cap of 1920 − 768 = 1152.
        val top = (h * safeTopRatio).coerceIn(0f, (h - frameHeight).coerceAtLeast(0f))
        val right = (left + frameWidth).coerceAtMost(w)
        val bottom = (top + frameHeight).coerceAtMost(h)
        val frameRect = RectF(left, top, right, bottom)

        // Converts the dp radius to pixels; a negative radius becomes 0, which gives square
        // corners.
        val radius = scanFrameStyle.cornerRadiusDp.coerceAtLeast(0f) * density

        if (showMaskOverlay) {
            // Even-odd fill leaves the scan frame uncovered by the dim mask
            maskPath.reset()
            maskPath.fillType = Path.FillType.EVEN_ODD
            maskPath.addRect(0f, 0f, w, h, Path.Direction.CW)
            maskPath.addRoundRect(frameRect, radius, radius, Path.Direction.CW)
            canvas.drawPath(maskPath, maskPaint)
        }

        if (showScanFrameBorder) {
            canvas.drawRoundRect(frameRect, radius, radius, framePaint)
        }

        // Corners are drawn only when both the view flag and the style's own flag are set.
        if (showScanFrameCorners && scanFrameStyle.showCorners) {
            drawCorners(canvas, frameRect)
        }

        if (showScanLine) {
            val now = SystemClock.uptimeMillis()
            if (scanLineStartAtMs <= 0L) {
                scanLineStartAtMs = now
            }
            // For example, elapsed 2850 gives phase 950 / 1900 = 0.5, which places the beam at the
            // frame's vertical middle with full cycle alpha.
            val elapsed = (now - scanLineStartAtMs).coerceAtLeast(0L)
            val phase = (elapsed % scanLineCycleDurationMs).toFloat() / scanLineCycleDurationMs
            // Ramps from 0 to 1 over the first 420 ms. At elapsed 210 the phase is about 0.11, so
            // the cycle alpha is 1, and the final alpha is 0.5.
            val bootFactor = (elapsed.toFloat() / scanLineBootDurationMs.toFloat()).coerceIn(0f, 1f)
            val alpha = (resolveLineCycleAlpha(phase) * bootFactor).coerceIn(0f, 1f)
            val beamY = frameRect.top + frameRect.height() * phase
            // The beam stops 10dp short of each side of the frame.
            val beamInset = 10f * density
            val beamLeft = frameRect.left + beamInset
            val beamRight = frameRect.right - beamInset
            ensureBeamShaders(beamLeft, beamRight)
            drawScanBeam(canvas, beamLeft, beamRight, beamY, alpha)
            // Schedules the next frame; without this call the beam would be drawn once and stay
            // still.
            postInvalidateOnAnimation()
        }

        if (showTip) {
            // Offsets are in dp and scaled by density; the tip's text baseline sits 42dp below the
            // frame bottom before the y offset is added.
            val centerX = w / 2f + tipLayout.containerOffset.x * density
            drawTipText(canvas, centerX, frameRect.bottom + 42f * density + tipLayout.containerOffset.y * density)
        }
    }

    private fun ensureBeamShaders(left: Float, right: Float) {
        // A frame too narrow for the two insets gives no shader, and drawScanBeam returns early
        // for the same width.
        if (right <= left) {
            return
        }
        // A tolerance of half a pixel avoids allocating three new gradients every frame while the
        // size stays put.
        if (abs(cachedBeamLeft - left) < 0.5f && abs(cachedBeamRight - right) < 0.5f) {
            return
        }
        cachedBeamLeft = left
        cachedBeamRight = right

        // Glow colors pair index for index with the stops below: transparent at both ends, rising
        // to 56% at the center.
        lineGlowPaint.shader = LinearGradient(
            left,
            0f,
            right,
            0f,
            intArrayOf(
                withAlpha(scanLineToneColor, 0f),
                withAlpha(scanLineToneColor, 0.10f),
                withAlpha(scanLineToneColor, 0.30f),
                withAlpha(scanLineToneColor, 0.56f),
                withAlpha(scanLineToneColor, 0.30f),
                withAlpha(scanLineToneColor, 0.10f),
                withAlpha(scanLineToneColor, 0f)
            ),
            floatArrayOf(
                0f,
                0.12f,
                0.32f,
                0.50f,
                0.68f,
                0.88f,
                1f
            ),
            Shader.TileMode.CLAMP
        )

        // The core is narrower-peaked and brighter than the glow, switching to the highlight color
        // at 98% exactly at the center stop.
        lineCorePaint.shader = LinearGradient(
            left,
            0f,
            right,
            0f,
            intArrayOf(
                withAlpha(scanLineToneColor, 0f),
                withAlpha(scanLineToneColor, 0.32f),
                withAlpha(scanLineToneColor, 0.80f),
                withAlpha(scanLineHighlightColor, 0.98f),
                withAlpha(scanLineToneColor, 0.80f),
                withAlpha(scanLineToneColor, 0.32f),
                withAlpha(scanLineToneColor, 0f)
            ),
            floatArrayOf(
                0f,
                0.18f,
                0.40f,
                0.50f,
                0.60f,
                0.82f,
                1f
            ),
            Shader.TileMode.CLAMP
        )

        // White at the ends and center, tinted by the highlight color between them, gives a glint
        // along the top of the core.
        lineSpecularPaint.shader = LinearGradient(
            left,
            0f,
            right,
            0f,
            intArrayOf(
                withAlpha(Color.WHITE, 0f),
                withAlpha(scanLineHighlightColor, 0.52f),
                withAlpha(Color.WHITE, 0.88f),
                withAlpha(scanLineHighlightColor, 0.52f),
                withAlpha(Color.WHITE, 0f)
            ),
            floatArrayOf(
                0f,
                0.24f,
                0.50f,
                0.76f,
                1f
            ),
            Shader.TileMode.CLAMP
        )
    }

    private fun drawScanBeam(
        canvas: Canvas,
        left: Float,
        right: Float,
        y: Float,
        alpha: Float
    ) {
        if (right <= left || alpha <= 0f) {
            return
        }
        val glowHeight = 8f * density
        val coreHeight = 1.75f * density
        val topHighlightHeight = 0.85f * density

        // The paint alpha multiplies the gradient colors' own alpha; at full beam alpha the glow
        // gets 147, since 255 × 0.58 = 147.9 is truncated.
        lineGlowPaint.alpha = (255f * alpha * 0.58f).toInt().coerceIn(0, 255)
        lineCorePaint.alpha = (255f * alpha * 0.94f).toInt().coerceIn(0, 255)
        lineSpecularPaint.alpha = (255f * alpha * 0.70f).toInt().coerceIn(0, 255)

        // A band 16dp tall; using half the height as the corner radius fully rounds its ends.
        canvas.drawRoundRect(
            left,
            y - glowHeight,
            right,
            y + glowHeight,
            glowHeight,
            glowHeight,
            lineGlowPaint
        )

        // The core is 3.5dp tall and is drawn over the glow so it reads as the bright center line.
        canvas.drawRoundRect(
            left,
            y - coreHeight,
            right,
            y + coreHeight,
            coreHeight,
            coreHeight,
            lineCorePaint
        )

        // The highlight strip covers the upper part of the core, from 0.95 to 0.14 core heights
        // above y, and is skipped when the beam is 6dp wide or less.
        val specularInset = 3f * density
        val specularLeft = left + specularInset
        val specularRight = right - specularInset
        if (specularRight > specularLeft) {
            canvas.drawRoundRect(
                specularLeft,
                y - coreHeight * 0.95f,
                specularRight,
                y - coreHeight * 0.14f,
                topHighlightHeight,
                topHighlightHeight,
                lineSpecularPaint
            )
        }
    }

    /**
     * Scales the color's existing alpha instead of replacing it, e.g. source alpha 128 at 0.5
     * gives 128 / 255 × 127.5 = 64 after truncation.
     */
    private fun withAlpha(color: Int, alpha: Float): Int {
        val safeAlpha = alpha.coerceIn(0f, 1f)
        val target = (Color.alpha(color) / 255f) * (255f * safeAlpha)
        return Color.argb(
            target.toInt().coerceIn(0, 255),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    /**
     * Interpolates each RGB channel linearly toward 255 and keeps the original alpha.
     */
    private fun blendTowardsWhite(color: Int, ratio: Float): Int {
        val safeRatio = ratio.coerceIn(0f, 1f)
        val r = Color.red(color) + ((255 - Color.red(color)) * safeRatio)
        val g = Color.green(color) + ((255 - Color.green(color)) * safeRatio)
        val b = Color.blue(color) + ((255 - Color.blue(color)) * safeRatio)
        return Color.argb(
            Color.alpha(color),
            r.toInt().coerceIn(0, 255),
            g.toInt().coerceIn(0, 255),
            b.toInt().coerceIn(0, 255)
        )
    }

    /**
     * Each corner gets two 18dp arms that start at the rectangle's corner point and run along its
     * edges, whatever cornerRadiusDp is.
     */
    private fun drawCorners(canvas: Canvas, frameRect: RectF) {
        val len = 18f * density
        val l = frameRect.left
        val t = frameRect.top
        val r = frameRect.right
        val b = frameRect.bottom

        drawCornerPair(canvas, l, t, l + len, t, l, t + len)
        drawCornerPair(canvas, r, t, r - len, t, r, t + len)
        drawCornerPair(canvas, l, b, l + len, b, l, b - len)
        drawCornerPair(canvas, r, b, r - len, b, r, b - len)
    }

    private fun drawCornerPair(
        canvas: Canvas,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        x3: Float,
        y3: Float
    ) {
        // Both glow arms are drawn before the bright arms, so the thinner stroke lands on top.
        canvas.drawLine(x1, y1, x2, y2, cornerGlowPaint)
        canvas.drawLine(x1, y1, x3, y3, cornerGlowPaint)
        canvas.drawLine(x1, y1, x2, y2, cornerPaint)
        canvas.drawLine(x1, y1, x3, y3, cornerPaint)
    }

    private fun drawTipText(canvas: Canvas, centerX: Float, y: Float) {
        // Blank text counts as absent; with no text and no icon nothing is drawn, not even the
        // background.
        val hasText = tipText.isNotBlank()
        val icon = tipIconBitmap
        if (!hasText && icon == null) {
            return
        }

        val textWidth = if (hasText) tipPaint.measureText(tipText) else 0f
        val iconWidth = icon?.width?.toFloat() ?: 0f
        val iconHeight = icon?.height?.toFloat() ?: 0f
        // The 8dp gap between icon and text applies only when both are present.
        val spacing = if (hasText && icon != null) 8f * density else 0f
        val fontMetrics = tipPaint.fontMetrics
        // Ascent is negative, so descent − ascent is the full text height; with no text the icon
        // height sets the line.
        val textHeight = if (hasText) (fontMetrics.descent - fontMetrics.ascent) else iconHeight
        val contentWidth = iconWidth + spacing + textWidth
        val contentHeight = maxOf(textHeight, iconHeight)
        var baseline = y
        if (hasText) {
            // From here baseline holds the content's vertical center. With ascent −14 and descent
            // 4 it moves 5px above y, the middle of the text.
            baseline += (fontMetrics.ascent + fontMetrics.descent) / 2f
        }
        val horizontalPadding = 14f * density
        val verticalPadding = 8f * density
        // The left edge of the content, chosen so that icon, gap and text together are centered on
        // centerX.
        val startX = centerX - contentWidth / 2f
        val left = startX - horizontalPadding
        val rectTop = baseline - contentHeight / 2f - verticalPadding
        val right = centerX + contentWidth / 2f + horizontalPadding
        val rectBottom = baseline + contentHeight / 2f + verticalPadding
        val rect = RectF(left, rectTop, right, rectBottom)

        // The fill and then the outline are drawn on the same rect with a 14dp radius.
        canvas.drawRoundRect(rect, 14f * density, 14f * density, tipBackgroundPaint)
        canvas.drawRoundRect(rect, 14f * density, 14f * density, tipOutlinePaint)

        var cursorX = startX
        if (icon != null) {
            val iconDrawX = cursorX + tipLayout.iconOffset.x * density
            // The icon is centered vertically on the content center line, then shifted by its dp
            // offset.
            val iconDrawY = baseline - iconHeight / 2f + tipLayout.iconOffset.y * density
            canvas.drawBitmap(icon, iconDrawX, iconDrawY, null)
            cursorX += iconWidth + spacing
        }
        if (hasText) {
            // Undoes the centering shift, so the text baseline lands back on y before the text
            // offset is applied.
            val textDrawY = baseline - (fontMetrics.ascent + fontMetrics.descent) / 2f + tipLayout.textOffset.y * density
            val textDrawX = cursorX + tipLayout.textOffset.x * density
            canvas.drawText(tipText, textDrawX, textDrawY, tipPaint)
        }
    }

    // Beam opacity over one cycle: fade in, hold, fade out, hidden, then fade in again at the wrap
    private fun resolveLineCycleAlpha(phase: Float): Float {
        // For example, phase 0.04 gives alpha 0.5.
        if (phase < 0.08f) {
            return phase / 0.08f
        }
        if (phase < 0.78f) {
            return 1f
        }
        if (phase < 0.90f) {
            // For example, phase 0.84 gives 1 − 0.06 / 0.12 = 0.5.
            return 1f - (phase - 0.78f) / 0.12f
        }
        // Hidden until the beam wraps to the top, so it never shows at the frame bottom.
        return 0f
    }
}
