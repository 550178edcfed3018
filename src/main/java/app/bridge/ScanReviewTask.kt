/*
 * Runs one of three bridge actions, selected by kind, with the same five fields holding different
 * arguments for each constructor. A barcode request resets the shared scan manager, builds a ZXing
 * reader from the requested formats and opens a camera preview on a full-screen overlay. A
 * document request launches the system document picker. As a ReviewTaskListener, onComplete reads
 * a finished review-info request. It either starts the review flow or dispatches an unavailable
 * review event, optionally opening the store page first.
 */
package app.bridge

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.view.ViewGroup
import android.widget.FrameLayout
import app.review.ReviewInfo
import app.review.ReviewInfoImpl
import app.review.ReviewResultReceiver
import app.review.ReviewTask
import app.review.ReviewTaskCompletionSource
import app.review.ReviewTaskListener
import app.shell.util.createTaskWithError
import app.shell.util.createTaskWithResult
import com.garvora.shell.MainActivity
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.model.ReviewErrorCode
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import java.util.EnumMap
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * kind 0 is a barcode scan, kind 1 a document picker and kind 2 a review-flow listener reached
 * through onComplete(); each constructor fills the shared fields in a different order.
 */
class ScanReviewTask : () -> Unit, ReviewTaskListener {
    val kind: Int
    /**
     * target is a DeviceBridge for kinds 0 and 1 and a ScanReviewManager for kind 2, and each
     * branch casts it to match.
     */
    val target: Any
    /**
     * payload is the callback id for kinds 0 and 2 and the comma-separated MIME list for kind 1.
     */
    val payload: String
    /**
     * flag means front camera for kind 0, allow multiple for kind 1 and store fallback for kind 2.
     */
    val flag: Boolean
    /**
     * extra holds the formats JSON for kind 0, the callback id for kind 1 and the MainActivity for
     * kind 2.
     */
    val extra: Any

    constructor(bridge: DeviceBridge, callbackId: String, formats: String, front: Boolean) {
        this.kind = 0; this.target = bridge; this.payload = callbackId; this.extra = formats; this.flag = front
    }
    /**
     * This constructor is told apart from the scan constructor only by the position of the Boolean
     * argument.
     */
    constructor(bridge: DeviceBridge, mimeTypes: String, multi: Boolean, callbackId: String) {
        this.kind = 1; this.target = bridge; this.payload = mimeTypes; this.flag = multi; this.extra = callbackId
    }
    constructor(manager: ScanReviewManager, activity: MainActivity, fallbackToStore: Boolean, callbackId: String) {
        this.kind = 2; this.target = manager; this.extra = activity; this.flag = fallbackToStore; this.payload = callbackId
    }

    override fun invoke() {
        when (kind) {
            0 -> {
                // For kind 0, payload holds the callback id, extra holds the formats JSON, and
                // flag (the front camera) is passed to CameraController.open.
                val bridge = target as DeviceBridge; val callbackId = payload; val formatsJson = this.extra as String; val front = flag
                if (bridge.activity.isLocalPage()) {
                    val scan = bridge.scanManager()
                    // A scan that still has its overlay is finished with ok false and error
                    // "replaced" before the new request takes over the manager's fields.
                    if (scan.overlayLayout != null) {
                        val replacedPayload = JSONObject().put("ok", false).put("error", "replaced")
                        scan.finishScan(replacedPayload)
                    }
                    // The new request's id and counters are reset on the one shared
                    // ScanReviewManager, so it tracks a single pending scan.
                    scan.resultSent = false
                    scan.pendingId = callbackId
                    scan.busy = false
                    scan.frameCount = 0
                    val reader = MultiFormatReader()
                    // Requested formats; names that are not valid barcode formats are skipped.
                    val formats = runCatching { JSONArray(formatsJson) }.getOrNull()?.let { array ->
                        (0 until array.length()).mapNotNull { index ->
                            runCatching { BarcodeFormat.valueOf(array.getString(index).uppercase(Locale.ROOT)) }.getOrNull()
                        }
                    } ?: emptyList()
                    // An empty formats list leaves POSSIBLE_FORMATS unset, and the reader then
                    // tries every format it supports. For example, ["qr_code","bogus"] narrows it
                    // to QR_CODE, while unparsable JSON leaves it unset.
                    val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
                    // TRY_HARDER makes ZXing spend more time per frame looking for a code.
                    hints[DecodeHintType.TRY_HARDER] = true
                    if (!formats.isEmpty()) {
                        hints[DecodeHintType.POSSIBLE_FORMATS] = formats
                    }
                    reader.setHints(hints)
                    scan.reader = reader
                    // Frames are decoded one at a time on the executor's single worker thread
                    // rather than on the main thread.
                    scan.executor = Executors.newSingleThreadExecutor(ZxingThreadFactory())
                    val group = scan.activity.window.decorView as ViewGroup
                    // These sizes come from the decor view as it is laid out now; before the first
                    // layout both are 0.
                    scan.viewWidth = group.width
                    scan.viewHeight = group.height
                    val layout = FrameLayout(scan.activity)
                    layout.setBackgroundColor(Color.BLACK)
                    layout.isClickable = true
                    group.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    scan.overlayLayout = layout
                    val preview = CameraController(scan.activity)
                    scan.camera = preview
                    preview.closeListener = PermissionCallbackTask(scan, callbackId, 0)
                    // Where CameraTask passes null, this call passes a second ScanReviewManager
                    // built from scan, the callback id and 1.
                    preview.open(layout, front, 0, 0, 0, 0, ScanReviewManager(scan, callbackId, 1), callback = CameraOverlayTask(scan, layout, 0))
                }
            }
            else -> {
                val bridge = target as DeviceBridge; val types = payload; val multi = flag; val callbackId = this.extra as String
                val activity = bridge.activity
                if (activity.isLocalPage()) {
                    val openTypes = types.split(',').map { it.trim() }
                    val cleanTypes = openTypes.filter { it.length > 0 }
                    val mime = cleanTypes.ifEmpty { listOf("*/*") }
                    val intent = Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE")
                        .setType(if (mime.size == 1) mime[0] else "*/*")
                        .putExtra("android.intent.extra.ALLOW_MULTIPLE", multi)
                    if (mime.size > 1) intent.putExtra("android.intent.extra.MIME_TYPES", mime.toTypedArray())
                    // CameraOverlayTask with kind 1 is registered as the picker's result callback,
                    // holding the bridge and callback id.
                    activity.startActivityWithCallback(intent, CameraOverlayTask(bridge, callbackId, 1))
                }
            }
        }
    }

    override fun onComplete(request: ReviewTask) {
        val manager = target as ScanReviewManager
        val activity = this.extra as MainActivity
        val fallbackToStore = flag
        val callbackId = payload
        // The request state is read under the lock on request.lock. Any other state falls through to
        // the store fallback below.
        if (synchronized(request.lock) { request.completed && request.error == null }) {
            // getResult is read only after the locked check has found a completed request with no
            // error.
            val info = request.getResult() as ReviewInfo
            // Mode 3 builds the review dialog from reviewInfo; any other mode only checks the
            // result against manager.extra.
            val task: ReviewTask = when (manager.mode) {
                3 -> {
                    val reviewInfo = info as ReviewInfoImpl
                    // When reviewInfo.noDialog is set, the task completes with null and no dialog is shown.
                    if (reviewInfo.noDialog) {
                        createTaskWithResult(null)
                    } else {
                        // The confirmation dialog runs in the Play Core wrapper activity. Its
                        // result comes back through the result receiver and completes source.task.
                        val dialogIntent = Intent(activity, PlayCoreDialogWrapperActivity::class.java)
                        dialogIntent.putExtra("confirmation_intent", reviewInfo.confirmationIntent)
                        // window_flags carries the activity's current system UI visibility bits to
                        // the wrapper activity.
                        dialogIntent.putExtra("window_flags", activity.window.decorView.windowSystemUiVisibility)
                        val source = ReviewTaskCompletionSource()
                        // In mode 3, manager.extra is read as the Handler for the result receiver,
                        // while other modes read the same field as a ReviewInfoImpl.
                        val handler = manager.extra as Handler
                        dialogIntent.putExtra("result_receiver", ReviewResultReceiver(handler, source))
                        activity.startActivity(dialogIntent)
                        source.task
                    }
                }
                else -> {
                    // Identity comparison: any result other than the very object held in manager.extra
                    // completes with INVALID_REQUEST.
                    if (info !== manager.extra as ReviewInfoImpl) {
                        createTaskWithError(ReviewException(ReviewErrorCode.INVALID_REQUEST))
                    } else {
                        createTaskWithResult(null)
                    }
                }
            }
            // Each branch's task gets the same ReviewResultCallback, so success, the no-dialog
            // case and INVALID_REQUEST all end up there.
            task.addOnCompleteListener(ReviewResultCallback(activity, callbackId, 1))
            // Returning here keeps a successful request from also dispatching the unavailable
            // event below.
            return
        }
        // openedStore is false when fallbackToStore is false. Otherwise the market: link is tried
        // first, and if startActivity throws, the web store page goes to openExternal; either way
        // the value is true.
        val openedStore = fallbackToStore && run {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val launched = try { activity.startActivity(intent); true } catch (_: Exception) { false }
            if (launched) true else { activity.openExternal("https://play.google.com/store/apps/details?id=${activity.packageName}"); true }
        }
        // Every request that reaches this point sends the page an event such as {id, ok:false,
        // error:"unavailable", openedStore:true}.
        activity.dispatchEvent("fhta:review", JSONObject().put("id", callbackId).put("ok", false).put("error", "unavailable").put("openedStore", openedStore))
    }
}
