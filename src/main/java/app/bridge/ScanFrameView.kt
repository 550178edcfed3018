/*
 * Draws a rounded white outline whose geometry matches the region the scanner decodes.
 */
package app.bridge

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/** The scan overlay's viewfinder, the square decodeFrame reads: 68% of the shorter side, centred across, its top at (height - side) / 2.4. */
class ScanFrameView(val scanner: BarcodeScanner) : View(scanner.activity) {
    /**
     * The stroke Paint is built once and reused on every draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = scanner.dp(3).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        val side = min(width, height) * 0.68f
        val left = (width - side) / 2
        // For example, in a 1080×1920 view: side is 734.4, left is 172.8, and top is (1920 −
        // 734.4) / 2.4 ≈ 494, so the square sits above centre.
        val top = (height - side) / 2.4f
        val radius = scanner.dp(16).toFloat()
        canvas.drawRoundRect(left, top, left + side, top + side, radius, radius, paint)
    }
}
