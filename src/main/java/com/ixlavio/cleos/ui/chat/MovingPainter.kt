/*
 * Adapts an AnimatedImageDrawable into a Compose Painter whose playback follows composition
 * membership. onRemembered attaches a Drawable.Callback and restarts playback. Each invalidate
 * from the drawable bumps a snapshot counter that onDraw reads, so Compose redraws every frame.
 * onForgotten and onAbandoned stop playback and detach the callback.
 */
package com.ixlavio.cleos.ui.chat

import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import kotlin.math.roundToInt

/**
 * AnimatedImageDrawable（api28+）的 Painter 适配。
 * 它是 RememberObserver：进 composition 才接管播放，离开即停止并清回调。
 *
 * drawable 靠自带 [Drawable.Callback] 驱动失效：接到 invalidate 上每帧触发重画。
 * play 先停掉再重起，重复 2 次。
 */
internal class MovingPainter(private val drawable: AnimatedImageDrawable) : Painter(), RememberObserver {
    // invalidate 驱动重画：读这个 tick 做为"每帧都算 dirty"的信号。
    private var frame by mutableIntStateOf(0)

    /**
     * Frame scheduling requests from the drawable are posted to the main looper, keyed by the
     * runnable so unscheduleDrawable can cancel them.
     */
    private val main = Handler(Looper.getMainLooper())
    private val callback = object : Drawable.Callback {
        override fun invalidateDrawable(who: Drawable) { frame++ }
        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
            main.postAtTime(what, `when`)
        }
        override fun unscheduleDrawable(who: Drawable, what: Runnable) { main.removeCallbacks(what) }
    }

    override val intrinsicSize: Size
        get() = Size(drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())

    override fun DrawScope.onDraw() {
        frame // 订阅：每帧 invalidate 走这里，保证重画
        val canvas = drawContext.canvas
        // Bounds are reset on every draw, so the image scales to the current draw size rounded to
        // whole pixels.
        drawable.setBounds(0, 0, size.width.roundToInt(), size.height.roundToInt())
        drawable.draw(canvas.nativeCanvas)
    }

    fun play() {
        drawable.stop()
        // Setting the repeat count overrides the count encoded in the image.
        drawable.repeatCount = 2
        drawable.start()
    }

    override fun onRemembered() {
        // The callback is attached before play so invalidate and schedule calls reach this painter
        // from the first frame.
        drawable.callback = callback
        play()
    }

    override fun onForgotten() {
        drawable.stop()
        drawable.callback = null
    }

    override fun onAbandoned() = onForgotten()
}
