package app.bridge;

import android.window.OnBackInvokedDispatcher;

public abstract class BackPressCompat {

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedListener listener) {
        // Priority 0 is the default priority for back callbacks.
        dispatcher.registerOnBackInvokedCallback(0, listener);
    }
}
