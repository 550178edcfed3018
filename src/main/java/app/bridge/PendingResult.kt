/*
 * The shared BooleanRef is the single guard that limits camera release, view removal and the page
 * reply to one run, no matter how many paths call accept.
 */
package app.bridge

import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Ends the in-app photo capture (CameraTask kind 1) once: closes the camera, takes its screen away
 * and answers the page's "camera" call with result. Later calls find closed set and do nothing.
 * Runs on the UI thread.
 */
class PendingResult(
    val closed: Ref.BooleanRef,
    val preview: CameraController,
    val group: ViewGroup,
    val layout: FrameLayout,
    val host: DeviceBridge,
    val callbackId: String,
) {
    fun accept(result: JSONObject) {
        if (closed.element) return
        closed.element = true
        // The host's scheduled task is cleared only while it still targets this result, so a task
        // belonging to another capture is left alone.
        if (host.scheduledTask?.target === this) host.scheduledTask = null
        preview.release()
        group.removeView(layout)
        host.dispatchResult("camera", callbackId, result)
    }

    /**
     * Sends a bare {ok} result through the same run-once path.
     */
    fun complete(ok: Boolean) = accept(JSONObject().put("ok", ok))
}
