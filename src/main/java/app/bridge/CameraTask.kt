/*
 * Runs one step of a photo request, chosen by kind. Kind 0 checks the page and camera permission,
 * then builds a kind-1 or kind-2 CameraTask. Kind 1 shows an in-app camera preview over the whole
 * window. Kind 2 hands the capture to an outside camera app through an IMAGE_CAPTURE intent.
 * callbackId, maxSize and quality are passed on to the follow-up callbacks.
 */
package app.bridge

import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import app.shell.util.getFileShareUri
import app.shell.util.getSharedCacheDir
import java.io.File
import kotlin.jvm.internal.Ref

class CameraTask(val host: DeviceBridge, val facing: String, val callbackId: String, val maxSize: Int, val quality: Int, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val activity = host.activity
                // Nothing happens unless isLocalPage() is true for the host activity.
                if (activity.isLocalPage()) {
                    // The in-app preview (kind 1) is used only for a front or native-prefixed
                    // facing value when hasPermission reports CAMERA; every other case goes to the
                    // external camera path (kind 2).
                    if ((facing == "front" || facing.startsWith("native")) && activity.hasPermission("android.permission.CAMERA")) {
                        host.requestCameraPermission("camera", callbackId, CameraTask(host, callbackId, facing, maxSize, quality, 1))
                    } else {
                        val fallbackTask = CameraTask(host, facing, callbackId, maxSize, quality, 2)
                        // When hasPermission is true, the kind-2 task is passed to
                        // requestPermissions through MediaPermissionHandler; otherwise it runs at
                        // once.
                        if (activity.hasPermission("android.permission.CAMERA")) activity.requestPermissions(arrayOf("android.permission.CAMERA"), false, MediaPermissionHandler(fallbackTask, host, callbackId)) else fallbackTask()
                    }
                }
            }
            1 -> {
                // This kind is created with the arguments swapped: facing holds the callback id
                // and callbackId holds the facing mode.
                val front = callbackId == "front" || callbackId == "native-front"
                val activity = host.activity
                val group = activity.window.decorView as ViewGroup
                val layout = FrameLayout(activity)
                layout.setBackgroundColor(Color.BLACK)
                layout.isClickable = true
                // A clickable black full-screen layer on the decor view covers the web content and
                // takes touches while the preview is shown.
                group.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                val preview = CameraController(activity)
                // closed and taken are mutable boxes, so a change made through one holder of the
                // same Ref is seen by every other holder of it.
                val closed = Ref.BooleanRef()
                val close = PendingResult(closed, preview, group, layout, host, facing)
                // The same close routine is stored as the host's scheduledTask and is also wrapped
                // as the preview's close listener below.
                host.scheduledTask = CancelResponder(1, close)
                val density = activity.resources.displayMetrics.density
                val taken = Ref.BooleanRef()
                preview.closeListener = ResultHandler(2, close)
                val insets = activity.window.decorView.rootWindowInsets
                // rootWindowInsets is null before the view is attached, so both bar sizes then
                // fall back to 0.
                val top = if (insets != null) insets.systemWindowInsetTop else 0
                val bottom = if (insets != null) insets.systemWindowInsetBottom else 0
                preview.open(layout, front, 0, 0, 0, 0, null,
                    callback = CameraReadyCallback(close, preview, front, host, layout, density, top, bottom, taken, maxSize, quality))
            }
            else -> {
                val activity = host.activity
                val dir = getSharedCacheDir(activity)
                // The millisecond timestamp gives each capture its own file name, in the form
                // photo_<millis>.jpg.
                val name = "photo_" + System.currentTimeMillis() + ".jpg"
                val file = File(dir, name)
                val uri = getFileShareUri(activity, file)
                val intent = Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // The read/write grant flags cover the intent's data and clip data, so setting
                // clipData to the uri extends the grant to the output file.
                intent.clipData = ClipData.newRawUri("", uri)
                if (facing == "front") {
                    // These extras are hints for camera apps; an app that ignores them keeps its
                    // default lens.
                    intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
                    intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                    intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                }
                // PhotoResultCallback is given the target file together with the size and quality
                // limits.
                activity.startActivityWithCallback(intent, PhotoResultCallback(maxSize, quality, host, file, callbackId, facing))
            }
        }
    }
}
