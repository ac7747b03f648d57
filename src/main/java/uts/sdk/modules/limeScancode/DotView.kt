/*
 * Wraps a plain Android View in a chainable builder whose background is a single GradientDrawable,
 * so the color, border and corner setters all edit that one drawable. The constructor creates the
 * view and drawable, tags the view with a random id and installs one touch listener that forwards
 * named gesture events to whichever callbacks have been registered. Each layout setter replaces
 * the view's LayoutParams with a new LinearLayout.LayoutParams built from the current width and
 * height only. As a result, margins set earlier are lost when setSize, setWidth or setHeight runs
 * afterwards. Every public setter returns this for chaining, and getNativeView hands out the view
 * so a parent can add it.
 */
package uts.sdk.modules.limeScancode

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toString

open class DotView {
    private var view: View
    private var backgroundDrawable: GradientDrawable
    private var tagId: String
    /**
     * When true, the touch dispatcher returns before reaching any callback, so all gestures are
     * muted while the listener itself stays attached.
     */
    private var disabled: Boolean = false
    
    // 回调函数存储
    private var onClick: (event: MotionEvent) -> Unit = { event: MotionEvent -> {} }
    private var onTouchStart: (event: MotionEvent) -> Unit = { event: MotionEvent -> {} }
    private var onTouchEnd: (event: MotionEvent) -> Unit = { event: MotionEvent -> {} }
    private var onTouchMove: (event: MotionEvent) -> Unit = { event: MotionEvent -> {} }
    private var onTouchCancel: (event: MotionEvent) -> Unit = { event: MotionEvent -> {} }
    private var onLongPress: (event: MotionEvent) -> Unit = { event: MotionEvent -> {} }
    private var onDoubleClick: (event: MotionEvent) -> Unit = { event: MotionEvent -> {} }
    /**
     * Each default callback does nothing, so any gesture without a registered setter is dropped;
     * swipeInfo may be null and is passed through unchanged.
     */
    private var onSwipe: (event: MotionEvent, swipeInfo: UTSJSONObject?) -> Unit = { event: MotionEvent, swipeInfo: UTSJSONObject? -> {} }

    constructor(context: Context) {
        // 创建基础 view
        view = View(context)
        backgroundDrawable = GradientDrawable()
        // Gives ids of the form custom_view_ followed by at most 12 digits; they are random, so
        // uniqueness is likely but not checked.
        tagId = "custom_view_" + generateId()
        initView()
    }

    private fun initView() {
        // 设置tag
        view.setTag(tagId)
        
        // 设置基础样式
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        view.setLayoutParams(params)
        
        // 设置默认背景
        backgroundDrawable.shape = GradientDrawable.RECTANGLE
        backgroundDrawable.setColor(Color.WHITE)
        // mutate keeps later color, stroke and radius changes from reaching other drawables that
        // share this drawable's constant state.
        backgroundDrawable.mutate()
        view.background = backgroundDrawable
        
        // 添加触摸事件监听
        setupTouchListener()
    }

    private fun setupTouchListener() {
        // The listener reports each gesture as a type string. The when below maps the nine known
        // types to their fields and ignores any other type. The fields are read at event time, so
        // a setter called after construction still takes effect.
        view.setOnTouchListener(TouchEventListener({ type, event, swipeInfo ->
            if (this.disabled) return@TouchEventListener
            
            when (type) {
                "touchStart" -> this.onTouchStart(event)
                "touchMove" -> this.onTouchMove(event)
                "touchEnd" -> this.onTouchEnd(event)
                "touchCancel" -> this.onTouchCancel(event)
                "click" -> this.onClick(event)
                "longPress" -> this.onLongPress(event)
                "doubleClick" -> this.onDoubleClick(event)
                "swipe" -> this.onSwipe(event, swipeInfo)
                else -> {
                    // do nothing
                }
            }
        }))
    }

    // 生成随机ID
    private fun generateId(): String {
        // Math.random() is in [0, 1), so the product is at most the current millisecond timestamp;
        // it is floored to an integer and written as base-10 digits, and the first 12 characters
        // are kept.
        val id = Math.floor(Math.random() * Date.now()).toString(10)
        return id.substring(0, 12)
    }

    // 获取原生view
    open fun getNativeView(): View {
        return view
    }

    // 设置禁用状态
    open fun setDisabled(disabled: Boolean): DotView {
        this.disabled = disabled
        return this
    }

    // 事件监听方法
    open fun setOnClick(callback: (event: MotionEvent) -> Unit): DotView {
        this.onClick = callback
        return this
    }

    open fun setOnTouchStart(callback: (event: MotionEvent) -> Unit): DotView {
        this.onTouchStart = callback
        return this
    }

    open fun setOnTouchEnd(callback: (event: MotionEvent) -> Unit): DotView {
        this.onTouchEnd = callback
        return this
    }

    open fun setOnTouchMove(callback: (event: MotionEvent) -> Unit): DotView {
        this.onTouchMove = callback
        return this
    }

    open fun setOnTouchCancel(callback: (event: MotionEvent) -> Unit): DotView {
        this.onTouchCancel = callback
        return this
    }

    open fun setOnLongPress(callback: (event: MotionEvent) -> Unit): DotView {
        this.onLongPress = callback
        return this
    }

    open fun setOnDoubleClick(callback: (event: MotionEvent) -> Unit): DotView {
        this.onDoubleClick = callback
        return this
    }

    open fun setOnSwipe(callback: (event: MotionEvent, swipeInfo: UTSJSONObject?) -> Unit): DotView {
        this.onSwipe = callback
        return this
    }

    // 背景设置
    open fun setBackgroundColor(color: String): DotView {
        backgroundDrawable.mutate()
        // Any other string goes to Color.parseColor, which throws IllegalArgumentException for
        // text it cannot parse, leaving the previous color in place.
        if (color == "transparent") {
            backgroundDrawable.setColor(Color.TRANSPARENT)
        } else {
            backgroundDrawable.setColor(Color.parseColor(color))
        }
        return this
    }

    // 边框设置
    open fun setBorder(width: Number = 1, color: String = "#000000", dashed: Boolean = false): DotView {
        backgroundDrawable.mutate()
        val colorInt = Color.parseColor(color)
        
        if (dashed) {
            // Draws 8 px dashes with 5 px gaps; the width is truncated by toInt, so 1.9 becomes 1
            // px.
            backgroundDrawable.setStroke(width.toInt(), colorInt, 8f, 5f)
        } else {
            backgroundDrawable.setStroke(width.toInt(), colorInt)
        }
        return this
    }

    // 圆角设置
    open fun setCornerRadius(radius: Any): DotView {
        backgroundDrawable.mutate()
        
        // An array sets each corner separately; anything else is cast to Number, and a value of
        // another type throws ClassCastException.
        if (UTSArray.isArray(radius)) {
            // 处理不同圆角值
            val radiusArray = radius as UTSArray<Number>
            val adjustedRadius = processCornerRadii(radiusArray)
            backgroundDrawable.setCornerRadii(adjustedRadius)
        } else {
            // 统一圆角
            backgroundDrawable.setCornerRadius((radius as Number).toFloat())
        }
        return this
    }

    // 处理圆角数组
    private fun processCornerRadii(radius: UTSArray<Number>): FloatArray {
        // [topLeftX, topLeftY, topRightX, topRightY, bottomRightX, bottomRightY, bottomLeftX, bottomLeftY]
        val result: UTSArray<Number> = _uA(
            0, 0,  // 左上 X, Y
            0, 0,  // 右上 X, Y
            0, 0,  // 右下 X, Y
            0, 0   // 左下 X, Y
        )
        
        // 根据传入的数组长度处理 (2D圆角：传入4个值)
        run {
            var i: Number = 0
            // Only the first four values are used, each setting both radii of one corner in the
            // order top-left, top-right, bottom-right, bottom-left; for example [10, 20] yields
            // [10,10,20,20,0,0,0,0], so corners that are not listed stay square.
            while (i < Math.min(radius.length, 4)) {
                val value = radius[i]
                val cornerIndex = i * 2
                result[cornerIndex] = value
                result[cornerIndex + 1] = value  // 保持X和Y相等
                i++
            }
        }

        // setCornerRadii expects eight floats, which result always holds no matter how short the
        // input array is.
        return result.map { it.toFloat() }.toKotlinList().toFloatArray()
    }

    // 间距设置
    open fun setMargin(margin: Any): DotView {
        val margins = parseSpacing(margin)
        // Keeps only width and height from the current params, so any weight or gravity set on
        // them is replaced.
        val params = LinearLayout.LayoutParams(view.layoutParams.width, view.layoutParams.height)
        // setMargins takes left, top, right, bottom, so parseSpacing's indices 0 to 3 map to those
        // sides in that order.
        params.setMargins(margins[0], margins[1], margins[2], margins[3])
        view.setLayoutParams(params)
        return this
    }

    open fun setPadding(padding: Any): DotView {
        val paddings = parseSpacing(padding)
        view.setPadding(paddings[0], paddings[1], paddings[2], paddings[3])
        return this
    }

    // 解析间距值（类似margin/padding的处理方式）
    private fun parseSpacing(spacing: Any): UTSArray<Int> {
        if (UTSArray.isArray(spacing)) {
            val spacingArray = spacing as UTSArray<Number>
            
            // Each case yields left, top, right, bottom: [4] gives 4 on every side, [4, 8] gives
            // left 4, top 8, right 4, bottom 8, [1, 2, 3] leaves bottom at 0, and longer arrays
            // keep their first four values; fractions are truncated by toInt.
            return when (spacingArray.length) {
                0 -> _uA(0, 0, 0, 0)  // 空数组
                1 -> _uA(spacingArray[0].toInt(), spacingArray[0].toInt(), spacingArray[0].toInt(), spacingArray[0].toInt())  // 四边相等
                2 -> _uA(spacingArray[0].toInt(), spacingArray[1].toInt(), spacingArray[0].toInt(), spacingArray[1].toInt())
                3 -> _uA(spacingArray[0].toInt(), spacingArray[1].toInt(), spacingArray[2].toInt(), 0)  // 第四个值取 0
                4 -> _uA(spacingArray[0].toInt(), spacingArray[1].toInt(), spacingArray[2].toInt(), spacingArray[3].toInt())
                else -> spacingArray.slice(0, 4).map { it.toInt() }  // 只取前四个值
            }
        } else {
            // 统一间距
            val spacingValue = (spacing as Number).toInt()
            return _uA(spacingValue, spacingValue, spacingValue, spacingValue)
        }
    }

    // 设置宽高
    open fun setSize(width: Number, height: Number): DotView {
        // Replaces the params outright, so margins applied by setMargin earlier are reset to zero;
        // call setMargin after sizing.
        val params = LinearLayout.LayoutParams(width.toInt(), height.toInt())
        view.setLayoutParams(params)
        return this
    }

    // 设置宽度
    open fun setWidth(width: Number): DotView {
        // Like setSize, this builds fresh params, keeping only the current height and dropping any
        // margins.
        val params = LinearLayout.LayoutParams(width.toInt(), view.layoutParams.height)
        view.setLayoutParams(params)
        return this
    }

    // 设置高度
    open fun setHeight(height: Number): DotView {
        val params = LinearLayout.LayoutParams(view.layoutParams.width, height.toInt())
        view.setLayoutParams(params)
        return this
    }
}
