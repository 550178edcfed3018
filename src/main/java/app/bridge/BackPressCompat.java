/*
 * Registers a back-invoked listener on a dispatcher at the default priority, using the platform
 * OnBackInvokedDispatcher API.
 */
package app.bridge;

import android.window.OnBackInvokedDispatcher;

public abstract class BackPressCompat {

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedListener listener) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, listener);
    }
}
