/*
 * Adapts camera callbacks, which arrive as an untyped two-argument Kotlin function, into bridge
 * replies; kind decides how outcome, reason and payload are cast. For kind 0, outcome is a Boolean
 * and payload the request id. For kind 1, outcome is a DataUrlHolder or null and payload the id.
 * For any other kind, payload is a PendingResult and the work moves to the UI thread. In every
 * branch reason is read as a String error or null.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Kind 0 reports preview start and kind 1 reports a capture, both to the page by callback id.
 * Other kinds pass the capture to CameraResultRunnable on the UI thread.
 */
public final class CameraResultRelay implements Function2 {
    public final int kind;
    public final DeviceBridge owner;
    public final Object payload;

    public final CameraController camera;

    public CameraResultRelay(DeviceBridge owner, Object payload, CameraController camera, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.camera = camera;
    }

    @Override
    public final Object invoke(Object outcome, Object reason) {
        // JSONObject.put can throw the checked JSONException, which invoke cannot declare; the
        // catch passes every throwable on unchanged through rethrow.
        try {
            switch (this.kind) {
                case 0:
                    String previewId = (String) this.payload;
                    boolean success = ((Boolean) outcome).booleanValue();
                    String previewError = (String) reason;
                    if (success) {
                        // Facing is read from the controller when the reply is built, not when the
                        // request was made.
                        JSONObject previewResult = new JSONObject().put("ok", true).put("facing", this.camera.frontFacing ? "front" : "back");
                        Intrinsics.checkNotNullExpressionValue(previewResult, "put(...)");
                        this.owner.dispatchResult("cameraPreview", previewId, previewResult);
                    } else {
                        // On preview failure the camera is released before the error is sent; a
                        // null reason becomes "camera_failed".
                        this.owner.releaseCamera(false);
                        this.owner.sendError("cameraPreview", previewId, previewError == null ? "camera_failed" : previewError);
                    }
                    return Unit.INSTANCE;
                case 1:
                    String captureId = (String) this.payload;
                    DataUrlHolder dataUrlHolder = (DataUrlHolder) outcome;
                    String captureError = (String) reason;
                    // A null holder means the capture failed; a null reason becomes
                    // "capture_failed".
                    if (dataUrlHolder != null) {
                        // Width and height come from the holder, that is, the encoded image, not
                        // the preview size.
                        JSONObject captureResult = new JSONObject().put("ok", true).put("dataUrl", dataUrlHolder.dataUrl).put("width", dataUrlHolder.width)
                                .put("height", dataUrlHolder.height).put("facing", this.camera.frontFacing ? "front" : "back");
                        Intrinsics.checkNotNullExpressionValue(captureResult, "put(...)");
                        this.owner.dispatchResult("cameraCapture", captureId, captureResult);
                    } else {
                        this.owner.sendError("cameraCapture", captureId, captureError == null ? "capture_failed" : captureError);
                    }
                    return Unit.INSTANCE;
                default:
                    PendingResult pendingResult = (PendingResult) this.payload;
                    // A null outcome is passed through; CameraResultRunnable turns it into an
                    // error reply on the UI thread.
                    this.owner.activity.runOnUiThread(new CameraResultRunnable(pendingResult, (DataUrlHolder) outcome, this.camera, (String) reason));

                    return Unit.INSTANCE;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast lets the compiler infer T as an unchecked type at the call site, so a
     * checked exception is thrown unwrapped. The RuntimeException return type only lets callers
     * write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
