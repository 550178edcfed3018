package app.bridge

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/** The scan overlay's viewfinder: a rounded white square, 70% of the shorter side, centred. */
class ScanFrameView(val scanner: ShellController) : View(scanner.activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = scanner.dp(3).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        val side = min(width, height) * 0.7f
        val left = (width - side) / 2
        val top = (height - side) / 2
        val radius = scanner.dp(16).toFloat()
        canvas.drawRoundRect(left, top, left + side, top + side, radius, radius, paint)
    }
}
