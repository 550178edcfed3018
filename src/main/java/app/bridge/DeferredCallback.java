package app.bridge;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Runnable posted for a camera session. It acts only while the camera's sessionId still equals
 * the id it was created with, so runs left from an older session do nothing.
 */
public final class DeferredCallback implements Runnable {
    public final int kind;
    public final int sessionId;

    public final CameraController camera;
    public final Object payload;

    public DeferredCallback(int sessionId, CameraController camera, Object payload, int kind) {
        this.kind = kind;
        this.sessionId = sessionId;
        this.camera = camera;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Function2 callback = (Function2) this.payload;
                // Capture timeout. capturing is cleared before the "capture_timeout" callback, so
                // a late image for this session is closed unprocessed.
                if (this.sessionId == this.camera.sessionId && this.camera.capturing) {
                    this.camera.capturing = false;
                    callback.invoke(null, "capture_timeout");
                    break;
                }
                break;
            default:
                String message = (String) this.payload;
                // Releases the camera, then passes the message to the event sink if one is set.
                if (this.sessionId == this.camera.sessionId) {
                    this.camera.release();
                    Function1 sink = this.camera.closeListener;
                    if (sink != null) {
                        sink.invoke(message);
                    }
                }
                break;
        }
    }
}
