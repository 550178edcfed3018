package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class CaptureTask implements Function0 {

    public final Ref.BooleanRef flag;
    public final CameraController camera;
    public final int maxSize;
    public final int quality;
    public final DeviceBridge bridge;
    public final PendingResult pendingResult;

    public CaptureTask(Ref.BooleanRef flag, CameraController camera, int maxSize, int quality, DeviceBridge bridge, PendingResult pendingResult) {
        this.flag = flag;
        this.camera = camera;
        this.maxSize = maxSize;
        this.quality = quality;
        this.bridge = bridge;
        this.pendingResult = pendingResult;
    }

    @Override
    public final Object invoke() {
        // Setting the flag before capturing means later runs sharing this flag do nothing.
        // Capture is skipped, and the flag stays unset, while no camera device is open.
        if (!this.flag.element && this.camera.cameraDevice != null) {
            this.flag.element = true;
            CameraResultRelay relay = new CameraResultRelay(this.bridge, this.pendingResult, this.camera, 2);
            this.camera.capturePhoto(this.maxSize, this.quality, false, relay);
        }
        return Unit.INSTANCE;
    }
}
