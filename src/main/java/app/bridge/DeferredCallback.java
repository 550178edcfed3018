package app.bridge;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Runnable posted for a camera session. It acts only while sessionId still equals the id it was
 * created with, so runs left from an older session do nothing.
 */
public final class DeferredCallback implements Runnable {
    public final int kind;
    public final int requestId;

    public final CameraController owner;
    public final Object payload;

    public DeferredCallback(int i, CameraController cameraController, Object obj, int i2) {
        this.kind = i2;
        this.requestId = i;
        this.owner = cameraController;
        this.payload = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                int i = this.requestId;
                CameraController cameraController = this.owner;
                Function2 callback = (Function2) this.payload;
                // Capture timeout. capturing is cleared before the "capture_timeout" callback, so
                // a late image for this session is closed unprocessed.
                if (i == cameraController.sessionId && cameraController.capturing) {
                    cameraController.capturing = false;
                    callback.invoke(null, "capture_timeout");
                    break;
                }
                break;
            default:
                int i2 = this.requestId;
                CameraController cameraController2 = this.owner;
                String str = (String) this.payload;
                // Releases the camera, then passes the message to the event sink if one is set.
                if (i2 == cameraController2.sessionId) {
                    cameraController2.release();
                    Function1 sink = cameraController2.closeListener;
                    if (sink != null) {
                        sink.invoke(str);
                    }
                }
                break;
        }
    }
}
