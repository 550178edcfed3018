/*
 * Splits the page bridge in two. EventBridge holds the shared state for location, camera preview,
 * recording, scanning and NFC, plus the helpers task classes call. DeviceBridge adds the
 * @JavascriptInterface methods, which WebView calls on a background thread. Most page methods hand
 * a task object to runOnUi or a new Thread, and answers go back through dispatchResult with the
 * call's id. PendingRequest lets overlay screens answer whichever photo or scan request is open,
 * and the companion turns photos into size-limited JPEG data URLs.
 */
package app.bridge

import android.Manifest
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ExifInterface
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import com.garvora.shell.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * The AndroidAppExt bridge as the task classes reach it: its state and the helpers they call.
 * DeviceBridge, the one object MainActivity makes and gives the page, adds the page's methods.
 * Results go to the page as "fhta:" + event with the call's id added.
 */
abstract class EventBridge(@JvmField val activity: MainActivity) {
    /**
     * Posts to the UI thread whatever thread the caller is on.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField var activeLocationListener: LocationListener? = null
    var locationListener: LocationListener? = null
    var locationWatch: LocationWatch? = null

    @JvmField var cameraPreview: CameraController? = null
    @JvmField var previewBehind = false
    /** x, y, width and height of the preview box, in page pixels. */
    @JvmField var previewInsets = IntArray(4)
    /** The last startCameraPreview request, kept to reopen the preview when the app comes back. */
    var previewOptions: ApplyCameraSettingsTask? = null
    @JvmField var resumePreview = false
    @JvmField var permissionPending = false
    /** Cancels the in-app photo capture (CameraTask kind 1) while its screen is up. */
    @JvmField var scheduledTask: CancelResponder? = null
    var activeSheet: Dialog? = null

    @JvmField var mediaRecorder: MediaRecorder? = null
    @JvmField var recordingFile: File? = null
    @JvmField var recordingPath: String? = null
    @JvmField var recordingNamed = false

    /**
     * Each controller is built on first use by ControllerAction kind 3 or 4. Kotlin's default
     * synchronized lazy gives concurrent first calls from page and UI threads the same object.
     */
    private val scan by lazy { ControllerAction(this, 3).invoke() as BarcodeScanner }
    private val nfc by lazy { ControllerAction(this, 4).invoke() as NfcController }

    fun scanManager(): BarcodeScanner = scan
    fun nfcManager(): NfcController = nfc

    /**
     * put adds the id into the caller's own object. For example, sendError("cameraCapture", "7",
     * "not_open") dispatches {"ok":false,"error":"not_open","id":"7"}.
     */
    fun dispatchResult(event: String, id: String, result: JSONObject) = activity.dispatchEvent("fhta:$event", result.put("id", id))
    fun sendError(event: String, id: String, error: String) = dispatchResult(event, id, JSONObject().put("ok", false).put("error", error))

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread and queues it
     * otherwise.
     */
    fun runOnUi(task: () -> Any?) = activity.runOnUiThread(TaskRunner(this, task, 1))

    fun requestCameraPermission(event: String, id: String, task: () -> Unit) =
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), false, PermissionGate(this, task, event, id))

    /**
     * The parameters here come id then event, the reverse of requestCameraPermission, which takes
     * event then id.
     */
    fun requestLocationPermission(id: String, event: String, task: () -> Any?) =
        activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), true,
            PermissionGate(this, task, event, id))

    /**
     * The passive provider only relays fixes from other requests, so it is left out of the enabled
     * list.
     */
    fun enabledProviders(lm: LocationManager): List<String> = lm.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }

    /** Stops the location watch; with keep, the watch is remembered so onStart can resume it. */
    fun stopLocationListener(keep: Boolean) {
        // runCatching swallows any failure of removeUpdates; the listener is cleared either way.
        locationListener?.let { listener ->
            runCatching { (activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener) }
        }
        locationListener = null
        if (!keep) locationWatch = null
    }

    abstract fun showCameraPreview(id: String, front: Boolean)

    /** Closes the preview; with keep, its options stay for a later resume. */
    fun releaseCamera(keep: Boolean) {
        // cameraPreview and closeListener are cleared before release, so anything release triggers
        // finds neither the preview nor a listener.
        val camera = cameraPreview ?: return
        cameraPreview = null
        camera.closeListener = null
        camera.release()
        // Restores the WebView background that showCameraPreview made transparent for a preview
        // placed behind it.
        if (previewBehind) activity.webView.setBackgroundColor(activity.backgroundColor())
        if (!keep) previewOptions = null
    }

    /** Stops a running recording at once, before a new one starts. */
    fun stopRecording() {
        // Returns without effect when no recording path is set.
        RecorderTask(this, recordingPath ?: return, 1).invoke()
    }

    /**
     * capture sees only the in-app photo request; pendingRequest also covers an open scan.
     */
    fun capture() = PendingRequest(this, false)

    fun pendingRequest() = PendingRequest(this, true)

    fun release() {
        // Runs the same actions as stopLocationUpdates (0), cancelScan (1), nfcStop (2) and
        // stopCameraPreview (6), plus kind 5.
        for (kind in intArrayOf(0, 1, 2, 5, 6)) ControllerAction(this, kind).invoke()
    }

    companion object {
        /** Token of the one-shot location timeout on mainHandler. */
        val lock = Any()

        @JvmStatic
        fun locJson(loc: Location, cached: Boolean): JSONObject = JSONObject().put("ok", true)
            .put("lat", loc.latitude).put("lng", loc.longitude).put("accuracy", loc.accuracy.toDouble())
            .put("altitude", loc.altitude).put("speed", loc.speed.toDouble()).put("heading", loc.bearing.toDouble())
            .put("provider", loc.provider).put("timestamp", loc.time).put("cached", cached)

        /** A photo file from the camera app, turned upright as its EXIF says, then as encodeBitmap. */
        @JvmStatic
        fun compressFile(file: File, maxSize: Int, quality: Int): JSONObject {
            var bitmap = BitmapFactory.decodeFile(file.path) ?: throw IllegalStateException("decode_failed")
            // An unreadable EXIF block counts as orientation 1. Flipped or transposed orientations
            // fall to 0 degrees and are left as they are.
            val degrees = when (runCatching { ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }.getOrDefault(1)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees != 0f) bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
            // A maxSize of 0 or less means a 1600 px limit.
            return encodeBitmap(bitmap, if (maxSize > 0) maxSize else 1600, quality)
        }

        /** Shrinks (never enlarges) so the longer side is at most maxSize, and encodes a JPEG data URL. */
        @JvmStatic
        fun encodeBitmap(bmp: Bitmap, maxSize: Int, quality: Int): JSONObject {
            // A 4000×3000 photo with maxSize 1600 gives scale 0.4 and a 1600×1200 image. An
            // 800×600 photo caps scale at 1 and reuses the original bitmap.
            val scale = min(1f, maxSize.toFloat() / max(bmp.width, bmp.height))
            val image = if (scale < 1f) Bitmap.createScaledBitmap(bmp, max(1, (bmp.width * scale).toInt()), max(1, (bmp.height * scale).toInt()), true) else bmp
            val output = ByteArrayOutputStream()
            // Quality is clamped into JPEG's range, so 0 becomes 1 and 150 becomes 100.
            image.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), output)
            val bytes = output.toByteArray()
            // NO_WRAP keeps the base64 on one line as a data URL needs; "bytes" is the JPEG size
            // before base64.
            return JSONObject().put("ok", true).put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("width", image.width).put("height", image.height).put("bytes", bytes.size)
        }
    }
}

/**
 * A request a full-screen overlay keeps open: the in-app photo capture, or (withScan) a scan.
 * Back answers it with "cancelled", onStop with "interrupted".
 */
class PendingRequest(private val bridge: EventBridge, private val withScan: Boolean) {
    /**
     * The photo request counts only while scheduledTask exists and its target is a PendingResult.
     */
    private val photo get() = bridge.scheduledTask?.target as? PendingResult
    private val scan get() = if (withScan) bridge.scanManager() else null
    /**
     * A non-null value means a request is open: the photo's result object or the scan's id.
     */
    val callback: Any? get() = photo ?: scan?.pendingId

    fun respond(result: JSONObject) {
        // The scan is answered only when no photo request is pending.
        photo?.accept(result) ?: scan?.finishScan(result)
    }

    /**
     * For example, abort("cancelled") answers with {"ok":false,"error":"cancelled"}.
     */
    fun abort(reason: String) = respond(JSONObject().put("ok", false).put("error", reason))
}

/** The page's window.AndroidAppExt. Every call with an id answers on "fhta:" + its event. */
class DeviceBridge(activity: MainActivity) : EventBridge(activity) {
    @JavascriptInterface
    fun getLocation(id: String, maxAge: Long) = runOnUi(LocationTask(this, id, maxAge, 0))

    @JavascriptInterface
    fun startLocationUpdates(id: String, interval: Long, distance: Float) = runOnUi(LocationUpdateTask(this, id, interval, distance, false, 0))

    @JavascriptInterface
    fun stopLocationUpdates() = runOnUi(ControllerAction(this, 0))

    /**
     * Runs on its own new thread, off both the page's calling thread and the UI thread.
     */
    @JavascriptInterface
    fun getAddress(id: String, lat: Double, lng: Double) = Thread(ReverseGeocodeTask(this, id, lat, lng)).start()

    @JavascriptInterface
    fun capturePhoto(id: String, facing: String, maxSize: Int, quality: Int) = runOnUi(CameraTask(this, facing, id, maxSize, quality, 0))

    /**
     * Decoding and re-encoding the image happen on a new thread, so the UI thread is never blocked
     * by it.
     */
    @JavascriptInterface
    fun compressImage(id: String, data: String, maxSize: Int, quality: Int) = Thread(ImageTask(data, this, id, maxSize, quality)).start()

    /** From API 29 MediaStore needs no permission, so the save starts at once. */
    @JavascriptInterface
    fun saveToGallery(id: String, name: String, data: String) {
        val save = MultiStepCallback(this, id, name, data, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) save.invoke(true)
        else activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), false, save)
    }

    @JavascriptInterface
    fun startRecordingAs(id: String, fileName: String) = runOnUi(PermissionRequestAction(this, id, fileName, 0))

    @JavascriptInterface
    fun audioFileBase64(id: String, name: String) = Thread(ActionRunnable(this, name, id, 2)).start()

    @JavascriptInterface
    fun stopRecording(id: String) = runOnUi(RecorderTask(this, id, 1))

    @JavascriptInterface
    fun pickFile(id: String, accept: String, multiple: Boolean) = runOnUi(ScanReviewTask(this, accept, multiple, id))

    @JavascriptInterface
    fun writeFile(id: String, name: String, mime: String, data: String, isDataUrl: Boolean) =
        runOnUi(CreateDocumentAction(this, mime, name, id, isDataUrl, data))

    @JavascriptInterface
    fun cancelVibrate() {
        // Nothing happens when no vibrator is available.
        activity.bridge.getVibrator()?.cancel()
    }

    /**
     * NotificationManager.cancelAll removes only this app's notifications.
     */
    @JavascriptInterface
    fun cancelAllNotifications() = (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

    /** The window's brightness (0..1), or the system setting while the page has set none. */
    @JavascriptInterface
    fun getScreenBrightness(): Float = activity.window.attributes.screenBrightness.takeIf { it >= 0f }
        ?: (Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f)

    @JavascriptInterface
    fun requestPermissions(id: String, names: String) = runOnUi(PermissionRequestAction(this, names, id, 1))

    @JavascriptInterface
    fun startCameraPreview(id: String, facing: String, x: Int, y: Int, width: Int, height: Int, behind: Boolean) =
        startPreview(id, ApplyCameraSettingsTask(this, x, y, width, height, behind, id, facing))

    /** Asks for the camera, then opens the preview as options say, answering under id. */
    fun startPreview(id: String, options: ApplyCameraSettingsTask?) {
        // A null argument, such as resuming with nothing saved, does nothing. A copy bound to this
        // call's id is made, so the reply goes under the new id.
        val saved = options ?: return
        previewOptions = saved
        val open = ApplyCameraSettingsTask(this, saved.x, saved.y, saved.width, saved.height, saved.behind, id, saved.facing)
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), false, PermissionGate(this, open, "cameraPreview", id))
    }

    /** Opens the preview in the page's box, behind the (then transparent) WebView or over it. */
    override fun showCameraPreview(id: String, front: Boolean) {
        // keep is true, so the previewOptions that startPreview just stored survive the release of
        // any earlier preview.
        releaseCamera(true)
        val camera = CameraController(activity)
        cameraPreview = camera
        camera.closeListener = ResultHandler(0, this)
        val webView = activity.webView
        val body = activity.content
        if (previewBehind) webView.setBackgroundColor(Color.TRANSPARENT)
        val density = activity.resources.displayMetrics.density
        // Page pixels times density give screen pixels; a 200 wide box at density 3 becomes 600
        // px.
        val (x, y, width, height) = previewInsets.map { (it * density).toInt() }
        // When the preview is behind, the WebView's child index is passed so the preview's place
        // is tied to the WebView; otherwise -1 is passed.
        camera.open(body, front, x, y, width, height, null, if (previewBehind) body.indexOfChild(webView) else -1, 0L,
            CameraResultRelay(this, id, camera, 0))
    }

    @JavascriptInterface
    fun stopCameraPreview() = runOnUi(ControllerAction(this, 6))

    @JavascriptInterface
    fun isCameraPreviewOpen(): Boolean = cameraPreview != null

    @JavascriptInterface
    fun hasCamera(facing: String): Boolean = (cameraPreview ?: CameraController(activity)).findCameraId(facing == "front") != null

    @JavascriptInterface
    fun switchCamera(id: String) = runOnUi(RecorderTask(this, id, 0))

    @JavascriptInterface
    fun cameraTorch(on: Boolean): Boolean = cameraPreview?.setTorch(on) ?: false

    @JavascriptInterface
    fun cameraCapture(id: String, maxSize: Int, quality: Int, mirror: Boolean) = runOnUi {
        val camera = cameraPreview
        // The check runs on the UI thread, so a preview closed just before still gets a "not_open"
        // reply.
        if (camera == null) sendError("cameraCapture", id, "not_open")
        else camera.capturePhoto(maxSize, quality, mirror, CameraResultRelay(this, id, camera, 1))
    }

    @JavascriptInterface
    fun scanCode(id: String, formats: String, front: Boolean) = requestCameraPermission("scan", id, ScanReviewTask(this, id, formats, front))

    @JavascriptInterface
    fun cancelScan() = runOnUi(ControllerAction(this, 1))

    @JavascriptInterface
    fun nfcStatus(): String = nfcManager().getNfcStatus()

    @JavascriptInterface
    fun nfcRead(id: String) = activity.runOnUiThread(ActionRunnable(nfcManager(), id, ContentMapper(2), 6))

    @JavascriptInterface
    fun nfcWrite(id: String, records: String) {
        val nfc = nfcManager()
        val message = try {
            // Malformed records fail here, on the calling thread, before anything is posted. The
            // reply carries the exception message, or its class name when the message is null.
            NfcController.buildNdefMessage(JSONArray(records))
        } catch (error: Exception) {
            nfc.sendEvent(id, JSONObject().put("ok", false).put("error", error.message ?: error.javaClass.simpleName))
            return
        }
        // The built NDEF message goes in a ResultHandler, which ActionRunnable kind 6 runs against
        // the NFC controller on the UI thread.
        activity.runOnUiThread(ActionRunnable(nfc, id, ResultHandler(message, nfc), 6))
    }

    @JavascriptInterface
    fun nfcStop() = runOnUi(ControllerAction(this, 2))

    @JavascriptInterface
    fun requestReview(id: String, fallbackToStore: Boolean) = runOnUi(ReviewPromptAction(this, id, fallbackToStore, 0))
}
