/*
 * Passes each service-worker request's URL to MainActivity.interceptRequest and returns whatever
 * it gives back. A null response lets WebView load the request normally, so worker fetches are
 * intercepted by the same method used for the page.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.garvora.shell.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class InterceptingWorkerClient extends ServiceWorkerClient {

    public final MainActivity activity;

    public InterceptingWorkerClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        Uri url = webResourceRequest.getUrl();
        Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
        return this.activity.interceptRequest(url);
    }
}
