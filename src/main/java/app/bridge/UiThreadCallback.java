package app.bridge;

import kotlin.jvm.internal.Ref;

/**
 * Camera results can arrive on any thread. They are re-posted to the activity UI thread inside a
 * GuardedCallback that carries this state and request id.
 */
public final class UiThreadCallback implements q0.p_2 {

    public final CameraController camera;
    public final Ref.BooleanRef state;

    public final int requestId;

    public final q0.p_2 callback;

    public UiThreadCallback(CameraController cameraController, Ref.BooleanRef booleanRef, int requestId, q0.p_2 callback) {
        this.camera = cameraController;
        this.state = booleanRef;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override // q0.p_2
    public final Object a(Object obj, Object obj2) {
        // The first argument must be a Boolean; a null throws on unboxing.
        boolean success = ((Boolean) obj).booleanValue();
        String str = (String) obj2;
        CameraController cameraController = this.camera;
        cameraController.activity.runOnUiThread(new GuardedCallback(this.state, this.requestId, cameraController, this.callback, success, str));
        return k0.e_2.c;
    }
}
