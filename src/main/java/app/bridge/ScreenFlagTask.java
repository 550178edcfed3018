package app.bridge;

import android.view.WindowManager;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * switching_field picks the window change: 0 keeps the screen on, 1 makes the window secure, any
 * other value sets fullscreen. Each change applies only while the activity reports a local page,
 * and is silently skipped otherwise.
 */
public final class ScreenFlagTask implements Function0 {
    public final int switching_field;
    public final BridgeHost $this_with;
    public final boolean $on;

    public ScreenFlagTask(BridgeHost bridgeHost, boolean z, int i) {
        this.switching_field = i;
        this.$this_with = bridgeHost;
        this.$on = z;
    }

    @Override
    public final Object invoke() {
        switch (this.switching_field) {
            case 0:
                BridgeHost bridgeHost = this.$this_with;
                MainActivity $this$runOnUi = bridgeHost.activity;
                if ($this$runOnUi.isLocalPage()) {
                    // Keep the screen on
                    if (this.$on) {
                        $this$runOnUi.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        $this$runOnUi.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                return Unit.INSTANCE;
            case 1:
                BridgeHost bridgeHost2 = this.$this_with;
                MainActivity $this$runOnUi2 = bridgeHost2.activity;
                if ($this$runOnUi2.isLocalPage()) {
                    // Secure window: block screenshots
                    if (this.$on) {
                        $this$runOnUi2.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    } else {
                        $this$runOnUi2.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                }
                return Unit.INSTANCE;
            default:
                BridgeHost bridgeHost3 = this.$this_with;
                if (bridgeHost3.activity.isLocalPage()) {
                    bridgeHost3.activity.setFullscreen(this.$on);
                }
                return Unit.INSTANCE;
        }
    }
}
