/*
 * Destroys a WebView when its page asks to close the window, and ignores any error that destroy()
 * throws.
 */
package app.bridge;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

public final class CloseWindowChromeClient extends WebChromeClient {
    @Override
    public final void onCloseWindow(WebView webView) {
        Intrinsics.checkNotNullParameter(webView, "window");
        try {
            webView.destroy();
        } catch (Throwable unused) {
        }
    }
}
