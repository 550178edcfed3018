/*
 * Paints a round badge and a stroked arc in onDraw, taking all its state from public fields.
 * setPull drives the arc while the user drags. When spinning is set, scale supplies the sweep and
 * fraction the start angle, written by whoever runs animator. applyTheme and setPull change state
 * and call invalidate, so the next frame repaints.
 */
package app.bridge

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.garvora.shell.MainActivity

/**
 * The pull-to-refresh spinner: a round badge with an arc. While pulled the arc grows with
 * pullProgress and turns with pullOffset; once refreshing (spinning) the animator turns it by
 * fraction degrees.
 */
class AnimatedView(context: Context) : View(context) {
    @JvmField var spinning = false
    @JvmField var scale = 0f
    @JvmField var animator: ValueAnimator? = null
    @JvmField var pullOffset = 0f
    @JvmField var pullProgress = 0f
    @JvmField var fraction = 0f

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        // Any context that is not a MainActivity, or a missing config, falls back to the same
        // default arc colour.
        color = (context as? MainActivity)?.config?.color("progressColor", Color.parseColor("#3B82F6"))
            ?: Color.parseColor("#3B82F6")
    }
    private val arcBounds = RectF()

    fun applyTheme(dark: Boolean) {
        backgroundPaint.color = if (dark) Color.rgb(48, 49, 52) else Color.WHITE
        elevation = 6 * resources.displayMetrics.density
        invalidate()
    }

    fun setPull(progress: Float) {
        // Only pullProgress is clamped; pullOffset uses the raw value, so overpulling keeps
        // turning the arc. Progress 1.5 gives a 280 degree sweep but a 405 degree offset.
        pullProgress = progress.coerceIn(0f, 1f)
        pullOffset = progress * 270f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The shorter side keeps the badge round. Before layout, size is 0 and nothing is drawn.
        val size = minOf(width, height).toFloat()
        if (size <= 0f) return
        canvas.drawCircle(width / 2f, height / 2f, size / 2f, backgroundPaint)
        val stroke = size * 0.08f
        arcPaint.strokeWidth = stroke
        // The insets leave the arc a box 0.44 of the badge. For size 100 the stroke is 8 and the
        // arc box is 44 wide.
        val inset = size * 0.28f
        arcBounds.set((width - size) / 2f + inset, (height - size) / 2f + inset,
            (width + size) / 2f - inset, (height + size) / 2f - inset)
        val sweep = 280f * (if (spinning) scale else pullProgress)
        val start = -90f + (if (spinning) fraction else pullOffset)
        // The 8 degree floor keeps a short rounded dash visible when progress is 0.
        canvas.drawArc(arcBounds, start, sweep.coerceAtLeast(8f), false, arcPaint)
    }
}
