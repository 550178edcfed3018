/*
 * Shadows WebView so that each page load, page-as-text, script, reload, back, forward and print
 * request the app makes is appended to one static list, with the real WebView it came from; take()
 * drains that list. Construction either runs WebView's real constructor or, with the static switch
 * on, throws first. Progress is a plain public field that loadUrl resets to 0.
 */
package com.garvora.shell;

import android.content.Context;
import android.os.Bundle;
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
    /** One thing the app asked of a WebView: kind is "load", "data", "js" or "reload". */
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

    /**
     * Shared by every WebView in the JVM; add and take both hold the class lock, so each recorded
     * call is returned by at most one take().
     */
    public static final List<Call> calls = new ArrayList<>();
    public static boolean missing;

    @RealObject private WebView real;

    @Implementation
    protected void __constructor__(Context context) {
        // Thrown before invokeConstructor, so WebView's own constructor never runs.
        if (missing) throw new AndroidRuntimeException("No WebView installed");
        // Defining __constructor__ replaces the real constructor, so this runs it explicitly on
        // the shadowed instance.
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
        // Each new load starts at 0, so getProgress reports a finished page only once progress has
        // been set again afterwards.
        progress = 0;
        add(real, "load", url);
    }

    // A page given as text: recorded as kind "data", arg "BASEURL DATA".
    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        add(real, "data", baseUrl + " " + data);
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
        // Recorded after super.reload() with the shadow's current URL, the page reloaded.
        add(real, "reload", getUrl());
    }

    @Override
    @Implementation
    protected void goBack() {
        // canGoBack is read before super.goBack() moves the history, so a back with nowhere to go
        // is not recorded and the recorded URL is the page reached.
        boolean could = canGoBack();
        super.goBack();
        if (could) add(real, "back", getUrl());
    }

    @Override
    @Implementation
    protected void goForward() {
        // Same rule as goBack, for forward history.
        boolean could = canGoForward();
        super.goForward();
        if (could) add(real, "forward", getUrl());
    }

    // The WebView's print adapter for the page: recorded as kind "print", arg the job name.
    @Implementation
    protected android.print.PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // Recorded when the adapter is created; its onLayout and onWrite do nothing, so neither
        // callback is ever invoked.
        add(real, "print", documentName);
        return new android.print.PrintDocumentAdapter() {
            @Override
            public void onLayout(android.print.PrintAttributes oldAttributes, android.print.PrintAttributes newAttributes,
                    android.os.CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
            }

            @Override
            public void onWrite(android.print.PageRange[] pages, android.os.ParcelFileDescriptor destination,
                    android.os.CancellationSignal cancel, WriteResultCallback callback) {
            }
        };
    }

    /** The load progress the WebView reports: the host sets 100 when a page has finished loading. */
    public int progress;

    @Implementation
    protected int getProgress() {
        return progress;
    }

    public static synchronized List<Call> take() {
        // Copies then clears under the class lock, so the next take() returns only calls recorded
        // since this one.
        List<Call> out = new ArrayList<>(calls);
        calls.clear();
        return out;
    }
}
