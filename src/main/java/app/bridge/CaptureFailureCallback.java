/*
 * Reports a failed camera capture at most once, and only while the camera is still on the same
 * session with a capture in progress. It cancels the pending timeout and passes the callback a
 * null result with the reason capture_failed.
 */
package app.bridge;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import kotlin.jvm.functions.Function2;

public final class CaptureFailureCallback extends CameraCaptureSession.CaptureCallback {
    public final int sessionId;
    public final CameraController camera;
    public final Handler handler;
    public final DeferredCallback timeoutTask;
    public final Function2 callback;

    public CaptureFailureCallback(int sessionId, CameraController camera, Handler handler, DeferredCallback timeoutTask, Function2 callback) {
        super();
        this.sessionId = sessionId;
        this.camera = camera;
        this.handler = handler;
        this.timeoutTask = timeoutTask;
        this.callback = callback;
    }

    @Override
    public final void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // A failure from an older session, or one arriving after the capture already ended, is
        // ignored.
        if (this.sessionId == this.camera.sessionId && this.camera.capturing) {
            // The timeout task is removed so it cannot report a second outcome. Clearing capturing
            // before the callback makes any further failure for this capture a no-op.
            this.handler.removeCallbacks(this.timeoutTask);
            this.camera.capturing = false;
            this.callback.invoke(null, "capture_failed");
        }
    }
}
