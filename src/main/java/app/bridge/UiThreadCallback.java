package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

/**
 * Camera results can arrive on any thread. They are re-posted to the activity UI thread inside a
 * GuardedCallback that carries this state and session id.
 */
public final class UiThreadCallback implements Function2 {

    public final CameraController camera;
    public final Ref.BooleanRef state;

    public final int sessionId;

    public final Function2 callback;

    public UiThreadCallback(CameraController camera, Ref.BooleanRef state, int sessionId, Function2 callback) {
        this.camera = camera;
        this.state = state;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object result, Object detail) {
        // The first argument must be a Boolean; a null throws on unboxing.
        boolean success = ((Boolean) result).booleanValue();
        String message = (String) detail;
        this.camera.activity.runOnUiThread(new GuardedCallback(this.state, this.sessionId, this.camera, this.callback, success, message));
        return Unit.INSTANCE;
    }
}
