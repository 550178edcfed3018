package app.bridge;

import android.window.OnBackInvokedCallback;

import com.garvora.shell.MainActivity;

/**
 * Forwards the platform back callback to the activity's own back handling.
 */
public final class BackInvokedListener implements OnBackInvokedCallback {
    public final MainActivity this$0;

    public BackInvokedListener(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    @Override
    public final void onBackInvoked() {
        this.this$0.handleBack();
    }
}
