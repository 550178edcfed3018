/*
 * Shows a live Camera2 preview inside a host view group, optionally streams raw YUV frames to an
 * image sink, and takes JPEG stills that come back as data URLs. open clears any earlier state,
 * picks a camera and stream sizes, starts a background handler thread and adds a TextureView. Once
 * that view's surface exists, it opens the device, builds a session over the preview, frame and
 * capture surfaces, and starts the repeating request. sessionId is a generation counter shared by
 * every callback: open and release both increment it, and each async step compares it to its
 * captured value so work from a superseded session is dropped. lock guards the handoff of
 * cameraDevice and captureSession between camera callbacks and release.
 */
package app.bridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.ExifInterface
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Base64
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import scanner.ImageSink
import com.garvora.shell.MainActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CameraController(@JvmField val activity: MainActivity) {
    @JvmField val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Guards reads and writes of cameraDevice and captureSession done together in onOpened,
     * onCameraClosed and release, so a device that opens while a release runs is not stored after
     * release has cleared it.
     */
    private val lock = Any()

    /**
     * Called on the UI thread with "disconnected" or "camera_error" when the camera closes after
     * its session was already configured; failures before that go to open's callback instead.
     */
    @JvmField var closeListener: ((String) -> Any?)? = null

    private var previewLayout: FrameLayout? = null
    private var textureView: TextureView? = null

    private var backgroundThread: HandlerThread? = null
    @JvmField var backgroundHandler: Handler? = null
    @JvmField var cameraDevice: CameraDevice? = null
    internal var captureSession: CameraCaptureSession? = null
    @JvmField var previewSurface: Surface? = null
    private var previewReader: ImageReader? = null
    private var captureReader: ImageReader? = null
    private var orientationListener: OrientationEventListener? = null
    private var timeoutTask: Runnable? = null
    /**
     * Frame buffer reused across frames and reallocated only when the total plane byte count
     * changes, so the sink receives the same array, overwritten by the next frame.
     */
    @JvmField var pendingData: ByteArray? = null
    /**
     * Generation number: captured by each open and capture, and compared before any result is
     * delivered.
     */
    @Volatile @JvmField var sessionId = 0
    /**
     * Set while a still capture is in flight, so a second capturePhoto call gets "busy".
     */
    @Volatile @JvmField var capturing = false
    @Volatile private var torchEnabled = false
    private var flashAvailable = false
    @Volatile @JvmField var imageSink: ImageSink? = null
    /**
     * Minimum gap in uptime milliseconds between frames forwarded to the sink; timestamp holds
     * when the last one was forwarded.
     */
    @Volatile @JvmField var delayMillis = 0L
    @Volatile @JvmField var timestamp = 0L
    @JvmField var cameraId: String? = null
    @JvmField var frontFacing = false
    /**
     * Defaults used only until open picks sizes the camera supports.
     */
    @JvmField var previewSize = Size(1280, 720)
    private var captureSize = Size(2048, 1536)
    /**
     * Falls back to 90 when the camera does not report a sensor orientation.
     */
    private var sensorOrientation = 90
    /**
     * Device orientation snapped to 0, 90, 180 or 270 by the orientation listener; used only for
     * JPEG orientation, not for the preview transform.
     */
    private var displayRotation = Surface.ROTATION_0

    fun open(
        body: ViewGroup,
        front: Boolean,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        sink: ImageSink?,
        index: Int = -1,
        frameDelay: Long = 0L,
        callback: (Boolean, String?) -> Any?
    ) {
        // release increments sessionId, and this line increments it again, so callbacks from any
        // earlier open never match currentSession.
        release()
        sessionId++
        val currentSession = sessionId
        var finished = false
        // Reports at most once, on the UI thread. Success is reported only while this session is
        // current; failure is always reported, but it releases resources only if this session
        // still owns them, so a newer open is not torn down.
        fun finish(opened: Boolean, error: String?) {
            activity.runOnUiThread {
                if (finished) return@runOnUiThread
                finished = true
                if (!opened || sessionId == currentSession) {
                    if (!opened && sessionId == currentSession) release()
                    callback.invoke(opened, error)
                }
            }
        }
        // Prefers the requested facing and falls back to the other one; with neither, reports
        // "no_camera".
        val selectedId = findCameraId(front) ?: findCameraId(!front) ?: return finish(false, "no_camera")
        val characteristics = try {
            cameraManager.getCameraCharacteristics(selectedId)
        } catch (error: Exception) {
            return finish(false, error.javaClass.simpleName)
        }
        cameraId = selectedId
        frontFacing = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: return finish(false, "no_config")
        previewSize = chooseSize(map.getOutputSizes(SurfaceTexture::class.java), 1280, 720)
        captureSize = chooseSize(map.getOutputSizes(ImageFormat.JPEG), 2048, 1536)

        val thread = HandlerThread("fhta-camera").apply { start() }
        backgroundThread = thread
        val handler = Handler(thread.looper)
        backgroundHandler = handler
        // The JPEG reader exists only without a sink, so in frame-streaming mode capturePhoto
        // answers "capture_unavailable".
        if (sink == null) {
            captureReader = ImageReader.newInstance(captureSize.width, captureSize.height, ImageFormat.JPEG, 2)
        }
        imageSink = sink
        delayMillis = frameDelay
        if (sink != null) {
            // Frame reader at the supported YUV size closest to 1280x720, holding at most two
            // images.
            val size = chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888), 1280, 720)
            val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            reader.setOnImageAvailableListener({ source ->
                val image = runCatching { source.acquireLatestImage() }.getOrNull()
                    ?: return@setOnImageAvailableListener
                try {
                    val now = SystemClock.uptimeMillis()
                    val output = imageSink
                    // Frames arriving sooner than the configured delay are dropped.
                    if (output == null || now - timestamp < delayMillis) return@setOnImageAvailableListener
                    timestamp = now
                    val planes = image.planes
                    val length = planes.sumOf { it.buffer.remaining() }
                    // Keeps the earlier buffer when its size matches this frame's total plane
                    // length.
                    val data = pendingData?.takeIf { it.size == length } ?: ByteArray(length).also { pendingData = it }
                    var offset = 0
                    // Planes are copied back to back in plane order, with every remaining byte of
                    // each buffer. The luminance rows' stride is passed to the sink.
                    for (plane in planes) {
                        val buffer = plane.buffer
                        val remaining = buffer.remaining()
                        buffer.get(data, offset, remaining)
                        offset += remaining
                    }
                    output.onFrame(data, image.width, image.height, planes[0].rowStride)
                } catch (_: Throwable) {
                } finally {
                    // Closing returns the image to the reader; with only two buffers, an unclosed
                    // image would stall the frame stream. Errors from the sink are swallowed
                    // above.
                    image.close()
                }
            }, handler)
            previewReader = reader
        }

        val view = TextureView(activity)
        val layout = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Positive width and height place the preview at x, y with that size; otherwise it fills
        // the parent.
        val previewParams = if (width > 0 && height > 0) {
            FrameLayout.LayoutParams(width, height).apply {
                leftMargin = x
                topMargin = y
            }
        } else {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // An index of -1 appends the preview after the existing children.
        body.addView(layout, index, previewParams)
        previewLayout = layout
        textureView = view
        orientationListener?.disable()
        orientationListener = object : OrientationEventListener(activity) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                // Rounds to the nearest quarter turn: 50 gives 95 / 90 = 1, so 90; 330 gives 375 /
                // 90 = 4, and 4 % 4 = 0, so 0.
                displayRotation = (orientation + 45) / 90 % 4 * 90
            }
        }.also { if (it.canDetectOrientation()) it.enable() }
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // A surface that appears after a newer open or a release starts nothing.
                if (sessionId != currentSession) return
                val id = cameraId ?: return
                // Matches the buffer to previewSize so configureTransform's math fits the frames
                // actually drawn.
                surface.setDefaultBufferSize(previewSize.width, previewSize.height)
                previewSurface = Surface(surface)
                configureTransform(width, height)
                try {
                    cameraManager.openCamera(id, object : CameraDevice.StateCallback() {
                        override fun onOpened(device: CameraDevice) {
                            synchronized(lock) {
                                // A device that opens after its session was superseded is closed
                                // at once and never stored.
                                if (sessionId != currentSession) {
                                    device.close()
                                    return
                                }
                                cameraDevice = device
                            }
                            // Only surfaces that exist are added: the preview plus either the YUV
                            // reader or the JPEG reader.
                            val outputs = buildList {
                                previewSurface?.let { add(it) }
                                previewReader?.surface?.let { add(it) }
                                captureReader?.surface?.let { add(it) }
                            }
                            try {
                                @Suppress("DEPRECATION")
                                device.createCaptureSession(outputs, object : CameraCaptureSession.StateCallback() {
                                    override fun onConfigured(session: CameraCaptureSession) {
                                        // A superseded configuration is neither stored nor
                                        // reported.
                                        if (sessionId != currentSession) return
                                        captureSession = session
                                        startPreview(device, session)
                                        finish(true, null)
                                    }

                                    override fun onConfigureFailed(session: CameraCaptureSession) { finish(false, "configure_failed") }
                                }, handler)
                            } catch (error: Exception) {
                                finish(false, error.javaClass.simpleName)
                            }
                        }

                        override fun onDisconnected(device: CameraDevice) {
                            // Before configuration this ends open with a failure; after it,
                            // closeListener is notified instead.
                            onCameraClosed(this@CameraController, currentSession, device, "disconnected", ::finish)
                        }

                        override fun onError(device: CameraDevice, error: Int) {
                            onCameraClosed(this@CameraController, currentSession, device, "camera_error", ::finish)
                        }
                    }, handler)
                } catch (error: Exception) {
                    finish(false, error.javaClass.simpleName)
                }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                configureTransform(width, height)
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        // Any change in the layout's bounds recomputes the preview transform for the new view
        // size.
        layout.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                configureTransform(view.width, view.height)
            }
        }
    }

    /**
     * Sends a repeating request to the preview and YUV surfaces only, never the JPEG reader, with
     * continuous autofocus and the torch only on a back camera. Returns false on any failure. Used
     * both after configuration and whenever the torch changes.
     */
    fun startPreview(camera: CameraDevice, session: CameraCaptureSession): Boolean {
        return try {
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewSurface?.let(request::addTarget)
            previewReader?.let { request.addTarget(it.surface) }
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            request.set(CaptureRequest.FLASH_MODE, if (torchEnabled && !frontFacing) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
            session.setRepeatingRequest(request.build(), null, backgroundHandler)
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun setTorch(enabled: Boolean): Boolean {
        // Rejected for front cameras or cameras without flash. torchEnabled is stored before
        // checking for a session, so a request made while opening returns false yet takes effect
        // when preview starts.
        if (frontFacing || !flashAvailable) return false
        torchEnabled = enabled
        val camera = cameraDevice ?: return false
        val session = captureSession ?: return false
        val handler = backgroundHandler ?: return false
        // Rebuilding the repeating request on the background thread replaces the running one with
        // the new flash mode.
        handler.post { startPreview(camera, session) }
        return true
    }

    fun capturePhoto(
        maxSize: Int,
        quality: Int,
        mirror: Boolean,
        callback: (DataUrlHolder?, String?) -> Any?
    ) {
        val camera = cameraDevice
        val session = captureSession
        val handler = backgroundHandler
        // Checks run in order: not open, then no JPEG reader, then a capture already running; each
        // answers at once on the calling thread.
        if (camera == null || session == null || handler == null) {
            callback.invoke(null, "not_open")
            return
        }
        val reader = captureReader
        if (reader == null) {
            callback.invoke(null, "capture_unavailable")
            return
        }
        if (capturing) {
            callback.invoke(null, "busy")
            return
        }
        capturing = true
        val currentSession = sessionId
        // Drop frames queued before this capture.
        while (true) {
            // Drains and closes any images still in the reader so the listener below sees only
            // this capture's image.
            val stale = runCatching { reader.acquireLatestImage() }.getOrNull() ?: break
            stale.close()
        }

        // After 4 s without an image or failure, the caller gets "timeout", unless the session
        // changed or the capture already completed. A late image then finds no listener.
        val task = Runnable {
            if (sessionId == currentSession && capturing) {
                capturing = false
                reader.setOnImageAvailableListener(null, null)
                callback.invoke(null, "timeout")
            }
        }
        timeoutTask = task
        handler.postDelayed(task, 4000)
        reader.setOnImageAvailableListener({ source ->
            handler.removeCallbacks(task)
            reader.setOnImageAvailableListener(null, null)
            // Listener and timeout are removed first, so only one of image, failure or timeout
            // reports.
            val image = source.acquireLatestImage()
            capturing = false
            if (image == null) {
                if (sessionId == currentSession) callback.invoke(null, "image_unavailable")
                return@setOnImageAvailableListener
            }
            try {
                val buffer = image.planes[0].buffer
                // A JPEG image carries its whole encoded file in the first plane.
                val bytes = ByteArray(buffer.remaining()).also(buffer::get)
                val captured = processPhoto(bytes, maxSize, quality, mirror)
                if (sessionId == currentSession) callback.invoke(captured, null)
            } catch (error: Throwable) {
                if (sessionId == currentSession) callback.invoke(null, error.message ?: "decode_failed")
            } finally {
                image.close()
            }
        }, handler)

        try {
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(reader.surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                // Back sensors add the display rotation and front sensors subtract it: a back
                // sensor at 90 with display 90 gives 180; a front sensor at 270 with display 90
                // gives (270 - 90 + 360) % 360 = 180.
                val devicePhysicalRotation = if (frontFacing) {
                    (sensorOrientation - displayRotation + 360) % 360
                } else {
                    (sensorOrientation + displayRotation) % 360
                }
                set(CaptureRequest.JPEG_ORIENTATION, devicePhysicalRotation)
                set(CaptureRequest.JPEG_QUALITY, quality.coerceIn(40, 100).toByte())
                if (torchEnabled && !frontFacing) set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            }
            session.capture(request.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    handler.removeCallbacks(task)
                    reader.setOnImageAvailableListener(null, null)
                    capturing = false
                    // A failure where the image was still captured reads "capture_failed";
                    // otherwise "camera_error".
                    if (sessionId == currentSession) callback.invoke(null, if (failure.wasImageCaptured()) "capture_failed" else "camera_error")
                }
            }, handler)
        } catch (error: Exception) {
            // Building or sending the request threw, so the timeout is cancelled and the
            // exception's class name is reported.
            handler.removeCallbacks(task)
            capturing = false
            callback.invoke(null, error.javaClass.simpleName)
        }
    }

    fun processPhoto(bytes: ByteArray, maxSize: Int, quality: Int, mirror: Boolean): DataUrlHolder {
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalStateException("decode_failed")
        // With maxSize 0 and a 4000x3000 photo, target is 1600 and scale is 0.4, giving 1600x1200;
        // smaller photos are never enlarged.
        val target = (if (maxSize > 0) maxSize else 1600).toFloat()
        val scale = min(1f, target / max(bitmap.width, bitmap.height))
        // EXIF orientation is read from the same bytes; a missing tag or read error counts as
        // normal.
        val orientation = runCatching {
            ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // Scale first, then rotate by the EXIF angle, then mirror horizontally, so the mirror acts
        // on the upright image and only for front cameras when asked.
        val matrix = Matrix().apply {
            postScale(scale, scale)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
            }
            if (frontFacing && mirror) postScale(-1f, 1f)
        }
        // An identity matrix skips copying the bitmap.
        if (!matrix.isIdentity) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 100), output)
        val dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        // Width and height are those of the final bitmap, so a 90 or 270 rotation swaps them.
        return DataUrlHolder(bitmap.width, bitmap.height, dataUrl)
    }

    /**
     * Maps the camera buffer onto the view so it fills the view with centre crop, undoing the
     * window rotation. Sizes of zero, or a missing view, leave the transform unchanged.
     */
    fun configureTransform(width: Int, height: Int) {
        val view = textureView ?: return
        if (width == 0 || height == 0) return
        val rotation = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // For sensors at 90 or 270 the buffer is taken as rotated, so a 1280x720 preview counts as
        // 720x1280.
        val swapped = sensorOrientation == 90 || sensorOrientation == 270
        val bufferRect = RectF(
            0f,
            0f,
            (if (swapped) previewSize.height else previewSize.width).toFloat(),
            (if (swapped) previewSize.width else previewSize.height).toFloat()
        )
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        // For a landscape window the buffer is centred on the view, scaled to cover it, then
        // turned by rotation - 180: 90 becomes -90 and 270 becomes 90.
        if (rotation == 90 || rotation == 270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val rotationScale = max(height.toFloat() / bufferRect.width(), width.toFloat() / bufferRect.height())
            matrix.postScale(rotationScale, rotationScale, centerX, centerY)
            matrix.postRotate((rotation - 180).toFloat(), centerX, centerY)
        } else {
            // Portrait example: a 1080x1920 view with a 720x1280 buffer gives fillScale max(1.5,
            // 1.5) = 1.5, and x and y scales of 1.5 * 720 / 1080 = 1 and 1.5 * 1280 / 1920 = 1, so
            // no distortion.
            val fillScale = max(width.toFloat() / bufferRect.width(), height.toFloat() / bufferRect.height())
            matrix.setScale(
                fillScale * bufferRect.width() / width,
                fillScale * bufferRect.height() / height,
                centerX,
                centerY
            )
            // An upside-down window adds a half turn around the view centre.
            if (rotation == 180) matrix.postRotate(180f, centerX, centerY)
        }
        view.setTransform(matrix)
    }

    /**
     * Ratio mismatch weighs ten times the relative width difference, among sizes at most 1.5 times
     * the target on each side. For a 1280x720 target, 1280x720 scores 0, 1920x1080 scores 0.5 and
     * 1280x960 about 4.4. With no such size, the nearest width wins; a null or empty list returns
     * the target itself.
     */
    private fun chooseSize(sizes: Array<Size>?, targetWidth: Int, targetHeight: Int): Size {
        if (sizes.isNullOrEmpty()) return Size(targetWidth, targetHeight)
        val ratio = targetWidth.toDouble() / targetHeight
        fun score(size: Size): Double =
            abs(size.width.toDouble() / size.height - ratio) * 10 + abs(size.width - targetWidth).toDouble() / targetWidth
        return sizes.filter { it.width <= targetWidth * 1.5 && it.height <= targetHeight * 1.5 }
            .minByOrNull(::score) ?: sizes.minBy { abs(it.width - targetWidth) }
    }

    /**
     * Returns the first camera id with the requested facing, or null if none matches or listing
     * throws.
     */
    fun findCameraId(front: Boolean): String? = runCatching {
        cameraManager.cameraIdList.firstOrNull { cameraId ->
            val facing = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING)
            facing == if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        }
    }.getOrNull()

    fun release() {
        // Incremented first, so any callback still in flight sees a stale session and does
        // nothing.
        sessionId++
        orientationListener?.disable()
        orientationListener = null
        imageSink = null
        capturing = false
        torchEnabled = false
        val session: CameraCaptureSession?
        val camera: CameraDevice?
        synchronized(lock) {
            session = captureSession
            camera = cameraDevice
            captureSession = null
            cameraDevice = null
        }
        val capture = captureReader
        val preview = previewReader
        val previewTarget = previewSurface
        val thread = backgroundThread
        // A pending capture timeout is cancelled so it cannot report after release.
        timeoutTask?.let { backgroundHandler?.removeCallbacks(it) }
        timeoutTask = null
        captureReader = null
        previewReader = null
        previewSurface = null
        backgroundThread = null
        backgroundHandler = null
        pendingData = null
        // Each close is wrapped on its own so one failure does not skip the rest: the repeating
        // request, session, device, readers, then the preview surface.
        runCatching { session?.stopRepeating() }
        runCatching { session?.close() }
        runCatching { camera?.close() }
        runCatching { capture?.close() }
        runCatching { preview?.close() }
        runCatching { previewTarget?.release() }
        previewLayout?.let { layout -> (layout.parent as? ViewGroup)?.removeView(layout) }
        previewLayout = null
        textureView = null
        // The quit is posted 500 ms later on the thread's own looper, so messages arriving in that
        // window are still handled before quitSafely stops it.
        if (thread != null) Handler(thread.looper).postDelayed({
            runCatching { thread.quitSafely() }
        }, 500)
    }

    companion object {
        /**
         * Closes the device, then does nothing if the session is superseded. With no capture
         * session yet, open is still pending, so done reports the failure; otherwise closeListener
         * is called on the UI thread if the session is still current. cameraDevice is cleared only
         * when it is this same device.
         */
        internal fun onCameraClosed(controller: CameraController, finishedSession: Int, camera: CameraDevice, error: String, done: (Boolean, String?) -> Unit) {
            runCatching { camera.close() }
            var reported: Boolean
            synchronized(controller.lock) {
                if (finishedSession != controller.sessionId) return
                reported = controller.captureSession != null
                if (controller.cameraDevice === camera) controller.cameraDevice = null
            }
            if (!reported) {
                done(false, error)
            } else {
                controller.activity.runOnUiThread {
                    if (controller.sessionId == finishedSession) controller.closeListener?.invoke(error)
                }
            }
        }
    }
}
