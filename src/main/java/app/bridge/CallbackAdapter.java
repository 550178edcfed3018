package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The scan overlay's torch button (kind 0): each press asks the scanner's camera for the other
 * torch state, and on remembers the state the camera took.
 */
public final class CallbackAdapter implements Function0 {
    public final r0.e_2 on;
    public final ShellController scanner;
    public final int kind;

    public CallbackAdapter(r0.e_2 on, ShellController scanner, int kind) {
        this.on = on;
        this.scanner = scanner;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        CameraController camera = this.scanner.webSession;
        if (camera != null && camera.setTorch(!this.on.a)) {
            this.on.a = !this.on.a;
        }
        return Unit.INSTANCE;
    }
}
