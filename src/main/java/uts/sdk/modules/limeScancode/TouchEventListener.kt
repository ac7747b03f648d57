/*
 * Turns raw touches on a view into named gesture callbacks: touchStart, doubleClick, longPress,
 * touchEnd, click, swipe, touchMove and touchCancel. onTouch sends each action to one handler. The
 * down handler records the start point and time, resets the swipe direction and schedules a
 * long-press timer. Up, cancel and any move that passes the swipe threshold clear that timer. The
 * swipe direction is measured from the down point and stays set until the next down.
 */
package uts.sdk.modules.limeScancode

import android.view.MotionEvent
import android.view.View
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.setTimeout

/**
 * 触摸事件监听器，将触摸动作转换为手势事件回调
 */
@Suppress("INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
open class TouchEventListener(
	callbackFun:(type:String,e:MotionEvent, diff:UTSJSONObject) -> Unit
) : View.OnTouchListener {
	// 开始时间
	private var doubleClickTime :Number = 0
    //开始x坐标
    private var startX :Number = 0
    //开始y坐标
    private var startY :Number = 0
    //滑动方向
    private var swipeDirection :String = ""
    //滑动阈值
    private var swipeMinDiff : Number = 40
    //长按延时器
    private var longPressTimer : Number = 0
	//回调方法
	private var callbackFun :(type:String,e:MotionEvent, diff:UTSJSONObject) -> Unit = callbackFun

	override fun onTouch(view: View, event: MotionEvent): Boolean {
        // 触摸开始时间
        var timeStamp: Number = Date().getTime()
        // Only these exact action values reach a handler; other actions, such as pointer actions
        // from a second finger, do nothing.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                handleTouchDown(event, timeStamp)
            }
            MotionEvent.ACTION_UP -> {
                handleTouchUp(event, timeStamp)
            }
            MotionEvent.ACTION_MOVE -> {
                handleTouchMove(event)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                handleTouchCancel(event)
            }
        }
		// Returning true consumes every event, so the view keeps receiving the rest of the gesture
		// after the first down.
		return true
	}

    /**
     * For example, a down at 1000 ms after a down at 800 ms is 200 ms apart, which is within 300,
     * so doubleClick fires; a third tap at 1250 ms fires doubleClick again.
     */
    private fun handleTouchDown(event: MotionEvent, timeStamp: Number) {
        // 将初始触摸点的x和y坐标保存到startX、startY中
        this.startX = event.x
        this.startY = event.y
        // swipe事件
        this.swipeDirection = ""
        // touchstart事件
        this.callbackFun("touchStart", event, UTSJSONObject())
        // 再次点击容差是300ms
        if (timeStamp - this.doubleClickTime > 0 && timeStamp - this.doubleClickTime <= 300) {
            // doubleClick事件
            this.callbackFun("doubleClick", event, UTSJSONObject())
        }
        // 记录第一次点击的事件，保存到this.doubleClickTime中
        this.doubleClickTime = timeStamp
        // 长按时间间隔
        clearTimeout(this.longPressTimer)
        // Fires 800 ms after down unless up, a swipe or cancel clears it first.
        this.longPressTimer = setTimeout(fun () {
            // The timer reports the event captured at down, so it carries the press position
            // rather than the position of a later move.
            this.callbackFun("longPress", event, UTSJSONObject())
        }, 800)
    }

    private fun handleTouchUp(event: MotionEvent, timeStamp: Number) {
        clearTimeout(this.longPressTimer)
        // touchend事件
        this.callbackFun("touchEnd", event, UTSJSONObject())
        // The up time is compared with the last down time, so a press of 50 ms or less gives no
        // click. A long press still fires click on release.
        if (timeStamp - this.doubleClickTime > 50) {
            //click事件
            this.callbackFun("click", event, UTSJSONObject())
        }
    }

    /**
     * Equal deltas set no direction. For example, a start at (0,0) and a move to (50,20) gives
     * deltaX 50, which is over 40, so the direction is "right". A set direction is kept even when
     * later moves fall back under the threshold.
     */
    private fun handleTouchMove(event: MotionEvent) {
        val moveX = event.x;
        val moveY = event.y;
        val deltaX = Math.abs(moveX - this.startX);
        val deltaY = Math.abs(moveY - this.startY);
        //判断x坐标差值是否比y坐标差值大
        if(deltaX > deltaY){
            //判断x坐标差值是否大于阈值
            if(deltaX > this.swipeMinDiff){
                //判断x坐标差值 和 最初触摸点的x坐标大小
                if(this.startX > moveX){
                    this.swipeDirection = "left";
                }else{
                    this.swipeDirection = "right";
                }
            }
        }else if(deltaY > deltaX){
            //判断y坐标差值是否大于阈值
            if(deltaY > this.swipeMinDiff){
                //判断y坐标差值 和 最初触摸点的y坐标大小
                if(this.startY < moveY){
                    // Screen y grows downward, so a larger moveY means "down".
                    this.swipeDirection = "down";
                }else{
                    this.swipeDirection = "up";
                }
            }
        }
        // On the same move, swipe is reported before touchMove.
        if(this.swipeDirection != ""){
            //判断滑动方向
            this.callbackFun("swipe", event,_uO("x" to moveX,"y" to moveY,"deltaX" to deltaX,"deltaY" to deltaY,"direction" to this.swipeDirection));
        }
        //touchMove事件
        this.callbackFun("touchMove", event, UTSJSONObject())
        // Only a move past the swipe threshold cancels the pending long press.
        if (this.swipeDirection != "") clearTimeout(this.longPressTimer)
    }

    /**
     * A cancel fires neither touchEnd nor click.
     */
    private fun handleTouchCancel(event: MotionEvent) {
        // touchCancel事件
        this.callbackFun("touchCancel", event, UTSJSONObject())
        clearTimeout(this.longPressTimer)
    }

}
