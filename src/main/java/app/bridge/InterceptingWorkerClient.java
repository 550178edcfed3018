package app.bridge;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.garvora.shell.MainActivity;

/**
 * Passes service worker fetches through the main WebView client's request handling (the
 * /__fhta_proxy branch, then MainActivity.interceptRequest), so worker traffic gets the same local
 * handling as page loads.
 */
public final class InterceptingWorkerClient extends ServiceWorkerClient {

    public final MainActivity activity;

    public InterceptingWorkerClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.ServiceWorkerClient
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest webResourceRequest) {
        r0.c_2.e(webResourceRequest, "request");
        Uri url = webResourceRequest.getUrl();
        r0.c_2.d(url, "getUrl(...)");
        // By the platform contract, a null response lets the worker fetch go out normally.
        return new ShellWebViewClient(this.activity, 1).shouldInterceptRequest(this.activity.getWebView(), webResourceRequest);
    }
}
