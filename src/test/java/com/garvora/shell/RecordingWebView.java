package com.garvora.shell;

import android.content.Context;
import android.util.AndroidRuntimeException;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's WebView as far as the launcher needs it: Robolectric's shadow, recording every page load,
 * script and reload the app asks of it, so that the host can play the page's and the WebView's part.
 * With {@link #missing} set, creating a WebView fails as it does on a phone without a usable WebView.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /** One thing the app asked of a WebView: kind is "load", "js" or "reload". */
    public static final class Call {
        public final WebView view;
        public final String kind;
        public final String arg;

        Call(WebView view, String kind, String arg) {
            this.view = view;
            this.kind = kind;
            this.arg = arg;
        }
    }

    public static final List<Call> calls = new ArrayList<>();
    public static boolean missing;

    @RealObject private WebView real;

    @Implementation
    protected void __constructor__(Context context) {
        if (missing) throw new AndroidRuntimeException("No WebView installed");
        Shadow.invokeConstructor(WebView.class, real, ClassParameter.from(Context.class, context));
    }

    private static synchronized void add(WebView view, String kind, String arg) {
        calls.add(new Call(view, kind, arg));
    }

    // loadUrl(url) is the shadow's loadUrl(url, null), recorded below once.

    @Override
    @Implementation
    protected void loadUrl(String url, java.util.Map<String, String> headers) {
        super.loadUrl(url, headers);
        add(real, "load", url);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        add(real, "js", script);
    }

    @Override
    @Implementation
    protected void reload() {
        super.reload();
        add(real, "reload", getUrl());
    }

    @Override
    @Implementation
    protected void goBack() {
        boolean could = canGoBack();
        super.goBack();
        if (could) add(real, "back", getUrl());
    }

    public static synchronized List<Call> take() {
        List<Call> out = new ArrayList<>(calls);
        calls.clear();
        return out;
    }
}
