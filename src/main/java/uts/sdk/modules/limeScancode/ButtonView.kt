/*
 * Builds one button cell for a bottom bar. The setters record settings and return the same object
 * so calls can be chained, and build() turns the recorded state into an oval-backed ImageView
 * centred in a LinearLayout cell. The cell has width 0 and a layout weight, so sibling cells split
 * the row in proportion to their weights: with weights 1, 2 and 1, the middle cell gets half the
 * width. Setters called after build() do not change views that already exist.
 */
package uts.sdk.modules.limeScancode

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * 底部功能区按钮：圆形底色中居中显示图标，按 weight 平分横向空间
 */
open class ButtonView(private val context: Context) {
    private var iconRes: Int = 0
    private var visible: Boolean = true
    private var weight: Number = 1
    private var iconSize: Number = 48
    private var circleColor: String = "#33FFFFFF"
    private var onClick: (() -> Unit)? = null
    // build() 之后可用，用于切换图标
    var iconView: ImageView? = null

    open fun setIcon(resId: Int): ButtonView { iconRes = resId; return this }

    // 隐藏时仍占位，其余按钮位置不变
    open fun setVisible(visible: Boolean): ButtonView { this.visible = visible; return this }

    open fun setWeight(weight: Number): ButtonView { this.weight = weight; return this }

    open fun setIconSize(size: Number): ButtonView { iconSize = size; return this }

    open fun setCircleColor(color: String): ButtonView { circleColor = color; return this }

    open fun setOnClickListener(listener: () -> Unit): ButtonView { onClick = listener; return this }

    open fun build(): View {
        // The same pixel value is used for both width and height, so the oval background is drawn
        // as a circle around the icon.
        val size = dp2px(iconSize).toInt()
        val icon = ImageView(context).apply {
            setImageResource(iconRes)
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // Color.parseColor accepts #AARRGGBB with alpha first, so the default value has a
                // translucent alpha. A string it cannot parse throws when build() runs, not when
                // the setter is called.
                setColor(Color.parseColor(circleColor))
            }
            layoutParams = LinearLayout.LayoutParams(size, size)
            isClickable = visible
            setOnClickListener { onClick?.invoke() }
        }
        // Each call to build() makes new views and points iconView at the newest icon; views from
        // earlier builds are no longer reachable through it.
        iconView = icon
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight.toFloat())
            visibility = if (visible) View.VISIBLE else View.INVISIBLE
            addView(icon)
        }
    }
}
