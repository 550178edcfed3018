package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * When run, stores the preview box and the behind flag and opens the preview for callbackId.
 */
public final class ApplyCameraSettingsTask implements Function0 {
    public final int height;
    public final DeviceBridge bridge;
    public final boolean behind;
    public final String facing;

    public final int y;
    public final int x;
    public final String callbackId;
    public final int width;

    public ApplyCameraSettingsTask(DeviceBridge bridge, int x, int y, int width, int height, boolean behind, String callbackId, String facing) {
        this.bridge = bridge;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.behind = behind;
        this.callbackId = callbackId;
        this.facing = facing;
    }

    @Override
    public final Object invoke() {
        // Does nothing unless the activity shows a local page, so the preview state is left
        // untouched on other pages.
        if (this.bridge.activity.isLocalPage()) {
            // The box is stored in x, y, width, height order.
            this.bridge.previewInsets = new int[]{this.x, this.y, this.width, this.height};
            this.bridge.previewBehind = this.behind;
            this.bridge.showCameraPreview(this.callbackId, Intrinsics.areEqual(this.facing, "front"));
        }
        return Unit.INSTANCE;
    }
}
