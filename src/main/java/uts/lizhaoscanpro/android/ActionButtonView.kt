/*
 * A clickable frame that centers a horizontal row holding an optional icon followed by an optional
 * white label. applyChrome sets the label size, padding, capsule background and label shadow for a
 * top or other button. bindContent fills the row, showing only the parts that have content and
 * shifting each by its layout offset. Either call can be repeated, since each resets every
 * property it touches.
 */
package uts.lizhaoscanpro.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal class ActionButtonView(context: Context) : FrameLayout(context) {
    private val row: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
    }
    /**
     * Icon and label start hidden and stay hidden until bindContent finds content for them.
     */
    private val iconView: ImageView = ImageView(context).apply {
        visibility = View.GONE
    }
    private val textView: TextView = TextView(context).apply {
        gravity = Gravity.CENTER
        visibility = View.GONE
        setTextColor(Color.WHITE)
    }

    init {
        isClickable = true
        isFocusable = true
        row.addView(iconView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        row.addView(textView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        addView(row, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.CENTER
        })
    }

    /**
     * Padding is given in dp, scaled by density and truncated to pixels. At density 2.75, a top
     * capsule gets 49 px horizontal padding (18 × 2.75 = 49.5) and 30 px vertical padding (11 ×
     * 2.75 = 30.25). Without the capsule, every side gets 8 dp, and the background and shadow are
     * cleared.
     */
    fun applyChrome(isTopButton: Boolean, showCapsuleBackground: Boolean, density: Float) {
        textView.textSize = if (isTopButton) 18f else 14f
        if (showCapsuleBackground) {
            if (isTopButton) {
                val horizontalPadding = (18f * density).toInt()
                val verticalPadding = (11f * density).toInt()
                setPadding(
                    horizontalPadding,
                    verticalPadding,
                    horizontalPadding,
                    verticalPadding,
                )
                // Only top capsule buttons get a glow behind the label; the other branches pass
                // radius 0 to remove any shadow left by an earlier call.
                textView.setShadowLayer(10f, 0f, 0f, Color.parseColor("#C0000000"))
            } else {
                val horizontalPadding = (14f * density).toInt()
                val verticalPadding = (10f * density).toInt()
                setPadding(
                    horizontalPadding,
                    verticalPadding,
                    horizontalPadding,
                    verticalPadding,
                )
                textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
            }
            val gradient = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // A radius far larger than any button height draws the rounded rectangle as a full
                // pill.
                cornerRadius = 999f * density
                setColor(Color.parseColor("#4D000000"))
                setStroke((1f * density).toInt(), Color.parseColor("#66FFFFFF"))
            }
            background = gradient
        } else {
            val padding = (8f * density).toInt()
            setPadding(padding, padding, padding, padding)
            background = null
            textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        }
    }

    fun setLabelTextColor(color: Int) {
        textView.setTextColor(color)
    }

    /**
     * The bitmap returned by bitmapBuilder decides whether the icon shows, and a whitespace-only
     * label counts as no text. The icon takes the bitmap's own pixel size, not defaultIconSizeDp.
     */
    fun bindContent(
        label: String,
        imageSpec: UiImageSpec?,
        defaultIconSizeDp: Int,
        layout: UiElementLayout,
        density: Float,
        bitmapBuilder: (UiImageSpec?, Int) -> Bitmap?,
    ) {
        val trimmedLabel = label.trim()
        val bitmap = bitmapBuilder(imageSpec, defaultIconSizeDp)
        val hasIcon = bitmap != null
        val hasText = trimmedLabel.isNotEmpty()

        textView.text = trimmedLabel
        textView.visibility = if (hasText) View.VISIBLE else View.GONE

        if (bitmap != null) {
            iconView.visibility = View.VISIBLE
            iconView.setImageBitmap(bitmap)
            val params = iconView.layoutParams as LinearLayout.LayoutParams
            params.width = bitmap.width
            params.height = bitmap.height
            // The 6 dp gap appears only between icon and label, so a lone icon keeps no trailing
            // margin.
            params.rightMargin = if (hasText) (6f * density).toInt() else 0
            iconView.layoutParams = params
        } else {
            iconView.setImageDrawable(null)
            iconView.visibility = View.GONE
            val params = iconView.layoutParams as LinearLayout.LayoutParams
            params.rightMargin = 0
            iconView.layoutParams = params
        }

        // Offsets are in dp and are applied as translations, which move the drawn view without
        // changing the row's measured size. A hidden part gets zero, so no offset from an earlier
        // bind carries over.
        if (hasIcon) {
            iconView.translationX = layout.iconOffset.x * density
            iconView.translationY = layout.iconOffset.y * density
        } else {
            iconView.translationX = 0f
            iconView.translationY = 0f
        }
        if (hasText) {
            textView.translationX = layout.textOffset.x * density
            textView.translationY = layout.textOffset.y * density
        } else {
            textView.translationX = 0f
            textView.translationY = 0f
        }
    }
}
