/*
 * Drives the camera2 open sequence for one session number. The device callback checks that number
 * against the controller's current sessionId, then creates a capture session on the preview
 * surface. Only when that session configures does it store it, start the preview and report
 * success. A callback from a session the controller has since replaced closes its device or does
 * nothing.
 */
package app.bridge

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Handler
import android.view.Surface

/** Tells CameraSurfaceListener's caller whether the camera opened, with the error when not. */
fun interface OpenCallback {
    fun report(opened: Boolean, error: String?)
}

/**
 * CameraSurfaceListener's device callback, as open() does it inline: for its session it keeps the
 * device, starts the preview on surface and reports true; a stale device is closed; a drop goes
 * through CameraController.onCameraClosed.
 */
class CameraStateCallback(val owner: CameraController, val surface: Surface, val handler: Handler, val callback: OpenCallback, val session: Int) : CameraDevice.StateCallback() {
    override fun onOpened(device: CameraDevice) {
        // A mismatch means a newer open has begun; closing this device frees the camera for it.
        if (session != owner.sessionId) {
            device.close()
            return
        }
        owner.cameraDevice = device
        try {
            @Suppress("DEPRECATION")
            device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(captureSession: CameraCaptureSession) {
                    // A stale configure returns without reporting, so only the current session
                    // answers its caller.
                    if (session != owner.sessionId) return
                    owner.captureSession = captureSession
                    owner.startPreview(device, captureSession)
                    callback.report(true, null)
                }

                override fun onConfigureFailed(captureSession: CameraCaptureSession) = callback.report(false, "configure_failed")
            }, handler)
        } catch (error: Exception) {
            // The exception's simple class name becomes the error, for example
            // "CameraAccessException".
            callback.report(false, error.javaClass.simpleName)
        }
    }

    /**
     * A disconnect and an error share one path and differ only in the reason string.
     */
    override fun onDisconnected(device: CameraDevice) = CameraController.onCameraClosed(owner, session, device, "disconnected", callback::report)

    override fun onError(device: CameraDevice, error: Int) = CameraController.onCameraClosed(owner, session, device, "camera_error", callback::report)
}
