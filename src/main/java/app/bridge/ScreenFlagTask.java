package app.bridge;

import android.view.WindowManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * kind picks the window change: 0 keeps the screen on, 1 makes the window secure, any
 * other value sets fullscreen. Each change applies only while the activity reports a local page,
 * and is silently skipped otherwise.
 */
public final class ScreenFlagTask implements Function0 {
    public final int kind;
    public final BridgeHost host;
    public final boolean on;

    public ScreenFlagTask(BridgeHost host, boolean on, int kind) {
        this.kind = kind;
        this.host = host;
        this.on = on;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                if (this.host.activity.isLocalPage()) {
                    // Keep the screen on
                    if (this.on) {
                        this.host.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        this.host.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                return Unit.INSTANCE;
            case 1:
                if (this.host.activity.isLocalPage()) {
                    // Secure window: block screenshots
                    if (this.on) {
                        this.host.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    } else {
                        this.host.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                }
                return Unit.INSTANCE;
            default:
                if (this.host.activity.isLocalPage()) {
                    this.host.activity.setFullscreen(this.on);
                }
                return Unit.INSTANCE;
        }
    }
}
