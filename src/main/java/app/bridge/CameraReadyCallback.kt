/*
 * Receives the camera's open result. It either closes the pending capture with an error or adds
 * two controls to the overlay layout. Each click builds a fresh task around the same close result:
 * CancelResponder kind 1 to cancel, or CaptureTask with the shared taken flag, size limit and
 * quality to shoot.
 */
package app.bridge

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The open result of the in-app photo camera. A failure ends the capture with the error. Once the
 * camera runs, a ✕ (top left) cancels and a round shutter (bottom centre) takes the picture; the
 * insets keep both clear of the system bars.
 */
class CameraReadyCallback(
    val close: PendingResult,
    val preview: CameraController,
    val front: Boolean,
    val host: DeviceBridge,
    val layout: FrameLayout,
    val density: Float,
    val top: Int,
    val bottom: Int,
    val taken: Ref.BooleanRef,
    val maxSize: Int,
    val quality: Int,
) : (Boolean, String?) -> Unit {
    override fun invoke(opened: Boolean, error: String?) {
        if (!opened) {
            // close.accept ends the capture request here, so no controls are added after a failed
            // open.
            close.accept(JSONObject().put("ok", false).put("error", error ?: "camera_failed"))
            return
        }
        val activity = host.activity
        // The local dp truncates toward zero; 72 at density 2.5 gives 180 px.
        fun dp(value: Int) = (value * density).toInt()
        val cancel = TextView(activity).apply {
            text = "✕"
            contentDescription = "cancel"
            setTextColor(Color.WHITE)
            textSize = 22f
            setPadding(dp(16), dp(8), dp(16), dp(8))
            setOnClickListener { CancelResponder(1, close).invoke() }
        }
        // The ✕ sits at the top start, pushed down 16dp plus the top inset.
        layout.addView(cancel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { topMargin = dp(16) + top })
        val shutter = View(activity).apply {
            contentDescription = "capture"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.WHITE)
                setStroke(dp(4), Color.GRAY)
            }
            // Every CaptureTask made by this button shares the one taken ref, so whatever it
            // records persists between presses.
            setOnClickListener { CaptureTask(taken, preview, maxSize, quality, host, close).invoke() }
        }
        // The shutter is a 72dp circle with a 4dp grey ring, 32dp plus the bottom inset above the
        // bottom edge.
        layout.addView(shutter, FrameLayout.LayoutParams(dp(72), dp(72), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(32) + bottom })
    }
}
