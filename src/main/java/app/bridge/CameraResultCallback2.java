package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Kind 0 reports preview start and kind 1 reports a capture, both to the page by callback id.
 * Other kinds pass the capture to CameraResultRunnable on the UI thread.
 */
public final class CameraResultCallback2 implements Function2 {
    public final int kind;
    public final DeviceBridge owner;
    public final Object payload;

    public final CameraController camera;

    public CameraResultCallback2(DeviceBridge deviceBridge, Object obj, CameraController cameraController, int i) {
        this.kind = i;
        this.owner = deviceBridge;
        this.payload = obj;
        this.camera = cameraController;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        try {
            switch (this.kind) {
                case 0:
                    String str = (String) this.payload;
                    boolean success = ((Boolean) obj).booleanValue();
                    String str2 = (String) obj2;
                    DeviceBridge deviceBridge = this.owner;
                    if (success) {
                        // Facing is read from the controller when the reply is built, not when the
                        // request was made.
                        JSONObject previewResult = new JSONObject().put("ok", true).put("facing", this.camera.frontFacing ? "front" : "back");
                        Intrinsics.checkNotNullExpressionValue(previewResult, "put(...)");
                        deviceBridge.dispatchResult("cameraPreview", str, previewResult);
                    } else {
                        // On preview failure the camera is released before the error is sent; a
                        // null reason becomes "camera_failed".
                        deviceBridge.releaseCamera(false);
                        deviceBridge.sendError("cameraPreview", str, str2 == null ? "camera_failed" : str2);
                    }
                    return Unit.INSTANCE;
                case 1:
                    String str3 = (String) this.payload;
                    DataUrlHolder dataUrlHolder = (DataUrlHolder) obj;
                    String str4 = (String) obj2;
                    DeviceBridge deviceBridge2 = this.owner;
                    // A null holder means the capture failed; a null reason becomes
                    // "capture_failed".
                    if (dataUrlHolder != null) {
                        JSONObject captureResult = new JSONObject().put("ok", true).put("dataUrl", dataUrlHolder.dataUrl).put("width", dataUrlHolder.width)
                                .put("height", dataUrlHolder.height).put("facing", this.camera.frontFacing ? "front" : "back");
                        Intrinsics.checkNotNullExpressionValue(captureResult, "put(...)");
                        deviceBridge2.dispatchResult("cameraCapture", str3, captureResult);
                    } else {
                        deviceBridge2.sendError("cameraCapture", str3, str4 == null ? "capture_failed" : str4);
                    }
                    return Unit.INSTANCE;
                default:
                    PendingResult pendingResult = (PendingResult) this.payload;
                    this.owner.activity.runOnUiThread(new CameraResultRunnable(pendingResult, (DataUrlHolder) obj, this.camera, (String) obj2));

                    return Unit.INSTANCE;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
