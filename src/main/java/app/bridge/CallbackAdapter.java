/*
 * Toggles the torch through a shared BooleanRef that holds the last state the camera accepted. The
 * ref flips only when setTorch reports success, so a refused request or a missing camera leaves
 * the remembered state as it was.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * The scan overlay's torch button (kind 0): each press asks the scanner's camera for the other
 * torch state, and on remembers the state the camera took.
 */
public final class CallbackAdapter implements Function0 {
    public final Ref.BooleanRef on;
    public final BarcodeScanner scanner;
    public final int kind;

    public CallbackAdapter(Ref.BooleanRef on, BarcodeScanner scanner, int kind) {
        this.on = on;
        this.scanner = scanner;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        CameraController camera = this.scanner.camera;
        if (camera != null && camera.setTorch(!this.on.element)) {
            this.on.element = !this.on.element;
        }
        return Unit.INSTANCE;
    }
}
