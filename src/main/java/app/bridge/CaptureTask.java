package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class CaptureTask implements Function0 {

    public final Ref.BooleanRef flag;
    public final CameraController host;
    public final int requestCode;
    public final int maxSize;
    public final DeviceBridge sink;
    public final PendingResult listener;

    public CaptureTask(Ref.BooleanRef flag, CameraController host, int requestCode, int maxSize, DeviceBridge sink, PendingResult listener) {
        this.flag = flag;
        this.host = host;
        this.requestCode = requestCode;
        this.maxSize = maxSize;
        this.sink = sink;
        this.listener = listener;
    }

    @Override
    public final Object invoke() {
        // Setting the flag before capturing means later runs sharing this flag do nothing.
        Ref.BooleanRef booleanRef = this.flag;
        // Capture is skipped, and the flag stays unset, while no camera device is open.
        if (!booleanRef.element && this.host.cameraDevice != null) {
            booleanRef.element = true;
            CameraResultCallback2 relay = new CameraResultCallback2(this.sink, this.listener, this.host, 2);
            this.host.capturePhoto(this.requestCode, this.maxSize, false, relay);
        }
        return Unit.INSTANCE;
    }
}
