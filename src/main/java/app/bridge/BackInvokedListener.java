/*
 * Passes each back invocation from the platform's OnBackInvokedCallback to handleBack on the
 * MainActivity given at construction, keeping no other state.
 */
package app.bridge;

import android.window.OnBackInvokedCallback;

import com.garvora.shell.MainActivity;

public final class BackInvokedListener implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        this.activity.handleBack();
    }
}
