/*
 * Passes a success flag and message to a two-argument callback at most once. The BooleanRef marks
 * delivery and can be shared by several runnables, and the session id is checked against the
 * camera's current one.
 */
package app.bridge;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

public final class GuardedCallback implements Runnable {
    public final Ref.BooleanRef flag;
    public final int sessionId;
    public final CameraController camera;
    public final Function2 callback;
    public final boolean success;
    public final String message;

    public GuardedCallback(Ref.BooleanRef flag, int sessionId, CameraController camera, Function2 callback, boolean success, String message) {
        this.flag = flag;
        this.sessionId = sessionId;
        this.camera = camera;
        this.callback = callback;
        this.success = success;
        this.message = message;
    }

    @Override
    public final void run() {
        // Deliver only once, and only for the current camera session.
        if (!this.flag.element && this.sessionId == this.camera.sessionId) {
            // The flag is set before invoking, so any runnable sharing the same BooleanRef becomes
            // a no-op even if the callback throws.
            this.flag.element = true;
            this.callback.invoke(Boolean.valueOf(this.success), this.message);
        }
    }
}
