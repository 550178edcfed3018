package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Applies camera preview insets, the overlay flag and the mode together when run.
 */
public final class ApplyCameraSettingsTask implements Function0 {
    public final int bottom;
    public final DeviceBridge camera;
    public final boolean enabled;
    public final String facing;

    public final int top;
    public final int left;
    public final String mode;
    public final int right;

    public ApplyCameraSettingsTask(DeviceBridge deviceBridge, int left, int top, int right, int bottom, boolean enabled, String mode, String facing) {
        this.camera = deviceBridge;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.enabled = enabled;
        this.mode = mode;
        this.facing = facing;
    }

    @Override
    public final Object invoke() {
        // Does nothing unless the activity shows a local page, so the preview state is left
        // untouched on other pages.
        if (this.camera.activity.isLocalPage()) {
            // Insets are stored in left, top, right, bottom order.
            this.camera.previewInsets = new int[]{this.left, this.top, this.right, this.bottom};
            this.camera.previewBehind = this.enabled;
            this.camera.showCameraPreview(this.mode, Intrinsics.areEqual(this.facing, "front"));
        }
        return Unit.INSTANCE;
    }
}
