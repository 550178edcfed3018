package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

/**
 * Camera results can arrive on any thread. They are re-posted to the activity UI thread inside a
 * GuardedCallback that carries this state and request id.
 */
public final class UiThreadCallback implements Function2 {

    public final CameraController camera;
    public final Ref.BooleanRef state;

    public final int requestId;

    public final Function2 callback;

    public UiThreadCallback(CameraController cameraController, Ref.BooleanRef booleanRef, int requestId, Function2 callback) {
        this.camera = cameraController;
        this.state = booleanRef;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a Boolean; a null throws on unboxing.
        boolean success = ((Boolean) obj).booleanValue();
        String str = (String) obj2;
        CameraController cameraController = this.camera;
        cameraController.activity.runOnUiThread(new GuardedCallback(this.state, this.requestId, cameraController, this.callback, success, str));
        return Unit.INSTANCE;
    }
}
