package app.bridge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * One class serves two roles chosen by variant. Variant 1 drives the main WebView. Variant 0
 * handles a secondary view that forwards its first navigation and is then destroyed. Any callback
 * without a branch for the variant falls back to the platform default.
 */
public final class ShellWebViewClient extends WebViewClient {
    public final int variant;
    public final MainActivity activity;

    public ShellWebViewClient(MainActivity mainActivity, int i) {
        super();
        this.variant = i;
        this.activity = mainActivity;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                // A null URL keeps the last known currentUrl, but the URL bar is still updated
                // with the null value.
                if (url != null) {
                    this.activity.currentUrl = url;
                }
                this.activity.updateUrlBar(url);
                return;
            default:
                super.doUpdateVisitedHistory(view, url, isReload);
                return;
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                // Clears every pending mainHandler callback, including the load timeout set in
                // onPageStarted, once content first becomes visible.
                this.activity.mainHandler.removeCallbacksAndMessages(null);
                return;
            default:
                super.onPageCommitVisible(view, url);
                return;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        StringBuilder p;
        // On finish: cancel pending callbacks, update the toolbar, hide the bar and spinner, track
        // the offline page, then inject the configured scripts.
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                MainActivity mainActivity = this.activity;
                mainActivity.mainHandler.removeCallbacksAndMessages(null);
                ShellNavigator chrome = mainActivity.chrome;
                if (chrome != null) {
                    chrome.updateToolbar(url, view.getTitle(), view.canGoBack());
                    View progress = mainActivity.progress;
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                        mainActivity.hideRefreshSpinner();
                        // The offline flag is set when the built-in error page finishes. It is
                        // cleared when a real page finishes whose URL, trailing slashes trimmed, differs
                        // from failedUrl's. Null and data: URLs leave it as it is.
                        if (Intrinsics.areEqual(url, "https://appassets.androidplatform.net/__fhta/error")) {
                            mainActivity.showingOfflinePage = true;
                        } else if (url != null && !StringsKt.startsWith(url, "data:", false)) {
                            if (mainActivity.showingOfflinePage) {
                                String loadedBase = StringsKt.trimEnd(url, '/');
                                String failedUrl = mainActivity.failedUrl;
                                if (!Intrinsics.areEqual(loadedBase, failedUrl != null ? StringsKt.trimEnd(failedUrl, '/') : null)) {
                                    mainActivity.showingOfflinePage = false;
                                }
                            } else {
                                mainActivity.showingOfflinePage = false;
                            }
                        }
                        if (!Intrinsics.areEqual(url, "https://appassets.androidplatform.net/__fhta/error")) {
                            if (url == null || !StringsKt.startsWith(url, "data:", false)) {
                                // All injections go into one buffer, in this order: bridge, CSS,
                                // long-press style, custom JS. Nothing is evaluated when the
                                // buffer stays empty.
                                p = new StringBuilder();
                                if (mainActivity.getConfig().bridgeEnabled()) {
                                    p.append(mainActivity.apiScript.getValue());
                                }
                                String cssText = mainActivity.getConfig().json.optString("injectCss", "");
                                Intrinsics.checkNotNullExpressionValue(cssText, "optString(...)");
                                if (!StringsKt.isBlank(cssText)) {
                                    // The fixed element id makes a repeated finish on the same
                                    // document add the CSS only once. quote() embeds the CSS as a
                                    // string literal rather than as script text.
                                    p.append("(function(){if(document.getElementById('__fhta_css'))return;var s=document.createElement('style');s.id='__fhta_css';s.textContent=");
                                    String cssText2 = mainActivity.getConfig().json.optString("injectCss", "");
                                    Intrinsics.checkNotNullExpressionValue(cssText2, "optString(...)");
                                    p.append(JSONObject.quote(cssText2));
                                    p.append(";(document.head||document.documentElement).appendChild(s);})();");
                                }
                                if (mainActivity.getConfig().json.optBoolean("disableLongPress", false)) {
                                    // Inputs and textareas are made selectable again, so text
                                    // entry still works while selection is disabled everywhere
                                    // else.
                                    p.append("(function(){var s=document.createElement('style');s.textContent='*{-webkit-touch-callout:none;-webkit-user-select:none;user-select:none}input,textarea{-webkit-user-select:text;user-select:text}';(document.head||document.documentElement).appendChild(s);})();");
                                }
                                String injectJs = mainActivity.getConfig().json.optString("injectJs", "");
                                Intrinsics.checkNotNullExpressionValue(injectJs, "optString(...)");
                                if (!StringsKt.isBlank(injectJs)) {
                                    // The custom JS is wrapped so a throw is logged, not left
                                    // uncaught. The newline before the catch keeps a trailing //
                                    // comment in that code from swallowing the closing brace.
                                    p.append("try{");
                                    String injectJs2 = mainActivity.getConfig().json.optString("injectJs", "");
                                    Intrinsics.checkNotNullExpressionValue(injectJs2, "optString(...)");
                                    p.append(injectJs2);
                                    p.append("\n}catch(e){console.error(e)}");
                                }
                                if (p.length() > 0) {
                                    view.evaluateJavascript(p.toString(), null);
                                }
                            }
                        }
                        // As in onPageStarted, the start script runs again on every finish while
                        // themeScriptAdded is false.
                        if (!mainActivity.themeScriptAdded && url != null && !StringsKt.startsWith(url, "data:", false)) {
                            String injectStartJs = mainActivity.startScript.getValue();
                            if (injectStartJs != null) {
                                view.evaluateJavascript(injectStartJs, null);
                            }
                        }
                        if (url != null && !url.equals("https://appassets.androidplatform.net/__fhta/error") && !StringsKt.startsWith(url, "data:", false)) {
                            if (mainActivity.adController == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("ads");
                                throw null;
                            }
                            mainActivity.deferredActions.getClass();
                        }
                        // With waitForLoad true or absent, every finished page schedules the
                        // splash dismissal.
                        if (mainActivity.getConfig().splash().optBoolean("waitForLoad", true)) {
                            mainActivity.dismissSplashLater();
                        }
                        // Writes cookies to persistent storage after each finished page, so they
                        // outlast a process kill.
                        CookieManager.getInstance().flush();
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("progress");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("chrome");
                throw null;
            default:
                super.onPageFinished(view, url);
                return;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                if (url != null) {
                    this.activity.currentUrl = url;
                }
                this.activity.updateUrlBar(url);
                // Every new navigation resets backDelegated.
                this.activity.backDelegated = false;
                if (url != null && !url.equals("https://appassets.androidplatform.net/__fhta/error") && !StringsKt.startsWith(url, "data:", false)) {
                    this.activity.deferredActions.getClass();
                }
                // The bridge script is injected at start only when enabled and not already added.
                // It is never injected into appassets.androidplatform.net pages or data: URLs.
                if (this.activity.getConfig().bridgeEnabled() && !this.activity.bridgeScriptAdded && url != null && !StringsKt.startsWith(url, "https://appassets.androidplatform.net", false) && !StringsKt.startsWith(url, "data:", false)) {
                    view.evaluateJavascript(this.activity.bridgeScript.getValue(), null);
                }
                if (!this.activity.refreshScriptAdded && url != null && !StringsKt.startsWith(url, "data:", false)) {
                    String injectDynamicJs = this.activity.dynamicScript.getValue();
                    if (injectDynamicJs != null) {
                        view.evaluateJavascript(injectDynamicJs, null);
                    }
                }
                if (!this.activity.themeScriptAdded && url != null && !StringsKt.startsWith(url, "data:", false)) {
                    String injectStartJs = this.activity.startScript.getValue();
                    if (injectStartJs != null) {
                        view.evaluateJavascript(injectStartJs, null);
                    }
                }
                // Removes every pending mainHandler callback, not only an earlier timeout, before
                // a new one is armed.
                this.activity.mainHandler.removeCallbacksAndMessages(null);
                // A pageTimeoutMs of 0 or less disables the timeout. When absent it is 25000 ms.
                // The runnable fires only if neither onPageCommitVisible nor onPageFinished clears
                // the handler first.
                if (url != null && !StringsKt.startsWith(url, "data:", false) && this.activity.getConfig().json.optLong("pageTimeoutMs", 25000) > 0) {
                    MainActivity mainActivity = this.activity;
                    mainActivity.mainHandler.postDelayed(new ActionRunnable(view, mainActivity, url, 5), mainActivity.getConfig().json.optLong("pageTimeoutMs", 25000));
                }
                if (this.activity.getConfig().json.optBoolean("progressBar", true) && (url == null || !StringsKt.startsWith(url, "data:", false))) {
                    ProgressBar progress = this.activity.progress;
                    if (progress != null) {
                        // Starting at 5 shows some progress at once instead of an empty bar.
                        progress.setProgress(5);
                        View progress2 = this.activity.progress;
                        if (progress2 != null) {
                            progress2.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("progress");
                            throw null;
                        }
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("progress");
                    throw null;
                }
                return;
            default:
                super.onPageStarted(view, url, bitmap);
                return;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(webResourceRequest, "request");
                Intrinsics.checkNotNullParameter(webResourceError, "error");
                // Only main-frame failures replace the page. Subresource errors are ignored.
                if (webResourceRequest.isForMainFrame()) {
                    int errorCode = webResourceError.getErrorCode();
                    CharSequence description = webResourceError.getDescription();
                    String message;
                    if (description == null || (message = description.toString()) == null) {
                        // A missing description gives an empty message, never null.
                        message = "";
                    }
                    ErrorKind errorKind = ErrorKind.SERVER;
                    MainActivity mainActivity = this.activity;
                    // Unknown, host lookup, proxy authentication, connect, IO and timeout errors depend
                    // on connectivity: OFFLINE when no network is available, otherwise SERVER. Redirect
                    // loop, unsupported scheme, SSL handshake and bad URL errors are always SERVER. Every
                    // other code returns without an error page.
                    if (!(errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_UNKNOWN)) {
                        switch (errorCode) {
                            case ERROR_BAD_URL:
                            case ERROR_FAILED_SSL_HANDSHAKE:
                            case ERROR_UNSUPPORTED_SCHEME:
                            case ERROR_REDIRECT_LOOP: {
                                // These failures are reported as server errors whatever the connectivity
                                String failingUrl = webResourceRequest.getUrl().toString();
                                Set set = MainActivity.hostingDomains;
                                mainActivity.showErrorPage(failingUrl, message, errorKind);
                                return;
                            }
                            case ERROR_TIMEOUT:
                            case ERROR_IO:
                            case ERROR_CONNECT:
                            case ERROR_PROXY_AUTHENTICATION:
                                break;
                            default:
                                return;
                        }
                    }
                    String failingUrl = webResourceRequest.getUrl().toString();
                    Set set = MainActivity.hostingDomains;
                    if (!mainActivity.isNetworkAvailable()) {
                        errorKind = ErrorKind.OFFLINE;
                    }
                    mainActivity.showErrorPage(failingUrl, message, errorKind);
                    return;
                } else {
                    return;
                }
            default:
                super.onReceivedError(view, webResourceRequest, webResourceError);
                return;
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        String reason;
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(webResourceRequest, "request");
                Intrinsics.checkNotNullParameter(webResourceResponse, "response");
                if (webResourceRequest.isForMainFrame()) {
                    int statusCode = webResourceResponse.getStatusCode();
                    // Only main-frame responses with status 500 or above from non-local hosts show
                    // the error page. 4xx pages display as served.
                    if (statusCode >= 500 && !Intrinsics.areEqual(webResourceRequest.getUrl().getHost(), "appassets.androidplatform.net")) {
                        MainActivity mainActivity = this.activity;
                        String failingUrl = webResourceRequest.getUrl().toString();
                        // The message is built as "HTTP 503 Service Unavailable", or "HTTP 503 "
                        // when the reason phrase is null.
                        StringBuilder text = new StringBuilder("HTTP ");
                        text.append(statusCode);
                        text.append(' ');
                        String reasonPhrase = webResourceResponse.getReasonPhrase();
                        if (reasonPhrase == null) {
                            reason = "";
                        } else {
                            reason = reasonPhrase;
                        }
                        text.append(reason);
                        String message = text.toString();
                        Set set = MainActivity.hostingDomains;
                        mainActivity.showErrorPage(failingUrl, message, ErrorKind.SERVER);
                        return;
                    }
                    return;
                }
                return;
            default:
                super.onReceivedHttpError(view, webResourceRequest, webResourceResponse);
                return;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(sslErrorHandler, "handler");
                Intrinsics.checkNotNullParameter(sslError, "error");
                // Every certificate error cancels the request. proceed() is never called.
                sslErrorHandler.cancel();
                String current = this.activity.currentUrl;
                String currentBase = current != null ? StringsKt.trimEnd(current, '/') : null;
                // Only show the error page when the failing URL is the page still loading
                if (view.getProgress() < 100 && currentBase != null) {
                    String url = sslError.getUrl();
                    // Both URLs are compared with trailing slashes trimmed. A mismatch, a finished page, or an
                    // unknown currentUrl cancels silently.
                    if (Intrinsics.areEqual(url != null ? StringsKt.trimEnd(url, '/') : null, currentBase)) {
                        this.activity.showErrorPage(sslError.getUrl(), "The security certificate is not trusted", ErrorKind.SSL);
                        return;
                    }
                    return;
                }
                return;
            default:
                super.onReceivedSslError(view, sslErrorHandler, sslError);
                return;
        }
    }

    /**
     * Returning true tells WebView the crash was handled. Returning false would let the platform
     * kill the app process.
     */
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (this.variant) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "v");
                try {
                    view.destroy();
                } catch (Throwable ignored) {
                }
                return true;
            default: {
                Intrinsics.checkNotNullParameter(view, "view");
                ViewParent parent = view.getParent();
                ViewGroup viewGroup = null;
                if (parent instanceof ViewGroup) {
                    viewGroup = (ViewGroup) parent;
                }
                if (viewGroup != null) {
                    // The dead view is detached from its parent before destroy, so the layout no
                    // longer holds it.
                    viewGroup.removeView(view);
                }
                try {
                    view.destroy();
                } catch (Throwable ignored) {
                }
                // Only the main WebView triggers recovery. Any other view is just removed and
                // destroyed.
                if (view == this.activity.getWebView()) {
                    MainActivity mainActivity = this.activity;
                    // webViewCrashed stops later navigations from loading into this destroyed
                    // view.
                    mainActivity.webViewCrashed = true;
                    Set set = MainActivity.hostingDomains;
                    // lastFailedUrl is static, so the URL survives recreate().
                    MainActivity.lastFailedUrl = mainActivity.currentUrl;
                    // While the activity is not resumed, the recreate is deferred through
                    // recreatePending.
                    if (!mainActivity.resumed) {
                        mainActivity.recreatePending = true;
                    } else {
                        long currentTimeMillis = System.currentTimeMillis();
                        // restartCount counts recreates less than 60000 ms apart. With crashes at
                        // 0 s, 30 s and 100 s, the count goes 1, 2, then back to 1.
                        if (currentTimeMillis - MainActivity.launchTime > 60000) {
                            MainActivity.restartCount = 0;
                        }
                        MainActivity.launchTime = currentTimeMillis;
                        MainActivity.restartCount++;
                        mainActivity.recreate();
                    }
                }
                return true;
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(webResourceRequest, "request");
                // Proxying happens only when httpProxy is true and the request targets the
                // appassets host at path /__fhta_proxy. Every other request goes to
                // interceptRequest.
                if (this.activity.getConfig().json.optBoolean("httpProxy", false) && Intrinsics.areEqual(webResourceRequest.getUrl().getHost(), "appassets.androidplatform.net") && Intrinsics.areEqual(webResourceRequest.getUrl().getPath(), "/__fhta_proxy")) {
                    Set set = HttpFetcher.hopByHopHeaders;
                    String userAgent = this.activity.userAgent;
                    boolean rejected = !this.activity.isLocalPage();
                    boolean optBoolean = this.activity.getConfig().json.optBoolean("httpProxyPrivate", false);
                    // While the current page is not local, every proxy request, preflight
                    // included, gets 403 before anything else.
                    if (rejected) {
                        return HttpFetcher.errorResponse("origin", 403);
                    }
                    String method = webResourceRequest.getMethod();
                    // A preflight is answered locally: an empty 204 with the CORS headers, without
                    // contacting the target.
                    if (method != null && method.equalsIgnoreCase("OPTIONS")) {
                        byte[] empty = new byte[0];
                        return new WebResourceResponse("text/plain", "utf-8", 204, "No Content", (Map) HttpFetcher.corsHeaders, new ByteArrayInputStream(empty));
                    }
                    Uri url = webResourceRequest.getUrl();
                    String target = url.getQueryParameter("u");
                    if (target == null) {
                        return HttpFetcher.errorResponse("missing url", 400);
                    }
                    if (!StringsKt.startsWith(target, "http://", false) && !StringsKt.startsWith(target, "https://", false)) {
                        return HttpFetcher.errorResponse("bad url", 400);
                    }
                    try {
                        String bodyParameter = url.getQueryParameter("b");
                        // Optional parameter b carries the request body in Base64 with flags 0.
                        // Malformed Base64 throws inside the try and ends as a 502.
                        byte[] body = bodyParameter != null ? Base64.decode(bodyParameter, Base64.DEFAULT) : null;
                        String requestMethod = webResourceRequest.getMethod();
                        Intrinsics.checkNotNullExpressionValue(requestMethod, "getMethod(...)");
                        Map<String, String> requestHeaders = webResourceRequest.getRequestHeaders();
                        Intrinsics.checkNotNullExpressionValue(requestHeaders, "getRequestHeaders(...)");
                        // Passes the activity's user agent, 20000, and the httpProxyPrivate flag.
                        WebResponse fetch = HttpFetcher.fetch(target, requestMethod, requestHeaders, body, userAgent, 20000, optBoolean);
                        String mimeType = fetch.mimeType;
                        // textual only decides whether a charset is reported. Other bodies are
                        // passed on with a null encoding.
                        boolean textual = StringsKt.startsWith(mimeType, "text/", false) || StringsKt.contains(mimeType, "json", false) || StringsKt.contains(mimeType, "javascript", false) || StringsKt.contains(mimeType, "xml", false) || StringsKt.contains(mimeType, "mpegurl", false);
                        String reason = fetch.reason;
                        // A blank reason is replaced with OK, since WebResourceResponse rejects an
                        // empty reason phrase.
                        if (StringsKt.isBlank(reason)) {
                            reason = "OK";
                        }
                        // A playlist is detected either by its mpegurl mime type or by the .m3u8
                        // check on the target.
                        if (StringsKt.contains(mimeType, "mpegurl", false) || StringsKt.endsWith(StringsKt.substringBefore(target, '?', target), ".m3u8", false)) {
                            // Playlists are read as text and rewritten line by line against their URL
                            String text;
                            // The whole playlist is read into memory and decoded with charset
                            // UTF-8. try-with-resources closes the stream.
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(fetch.body, Charsets.UTF_8), 8192)) {
                                text = ShellUtilsKt.readReaderText(reader);
                            }
                            URL playlistUrl = new URL(target);
                            Iterator<String> lineIterator = StringsKt.lineSequence(text).iterator();
                            List lines;
                            // Empty text yields an empty list, and a single line a one-element
                            // list. Each line then passes through ResultHandler 5, and the lines are
                            // joined with \n.
                            if (!lineIterator.hasNext()) {
                                lines = CollectionsKt.emptyList();
                            } else {
                                Object first = lineIterator.next();
                                if (!lineIterator.hasNext()) {
                                    lines = ShellUtilsKt.wrapSingletonList(first);
                                } else {
                                    ArrayList list = new ArrayList();
                                    list.add(first);
                                    while (lineIterator.hasNext()) {
                                        list.add(lineIterator.next());
                                    }
                                    lines = list;
                                }
                            }
                            String rewritten = CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", new ResultHandler(5, playlistUrl));
                            String playlistMime = fetch.mimeType;
                            int status = fetch.status;
                            LinkedHashMap headers = fetch.headers;
                            byte[] bytes = rewritten.getBytes(Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                            // The rewritten playlist keeps the upstream status, headers and mime
                            // type, but always declares utf-8.
                            return new WebResourceResponse(playlistMime, "utf-8", status, reason, headers, new ByteArrayInputStream(bytes));
                        }
                        String responseMime = fetch.mimeType;
                        String encoding = null;
                        if (textual) {
                            encoding = fetch.encoding;
                            if (encoding == null) {
                                encoding = "utf-8";
                            }
                        }
                        return new WebResourceResponse(responseMime, encoding, fetch.status, reason, fetch.headers, fetch.body);
                    } catch (Exception e) {
                        String simpleName = e.getClass().getSimpleName();
                        String message = e.getMessage();
                        if (message == null) {
                            message = "";
                        }
                        return HttpFetcher.errorResponse(simpleName + ": " + message, 502);
                    }
                } else {
                    MainActivity mainActivity = this.activity;
                    Uri requestUrl = webResourceRequest.getUrl();
                    Intrinsics.checkNotNullExpressionValue(requestUrl, "getUrl(...)");
                    return mainActivity.interceptRequest(requestUrl);
                }
            default:
                return super.shouldInterceptRequest(view, webResourceRequest);
        }
    }

    /**
     * Returning true stops the WebView from loading the URL itself. Returning false lets it load.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
        MainActivity mainActivity = this.activity;
        switch (this.variant) {
            // The secondary view handles one navigation and is always destroyed afterwards. In-app
            // http(s) links load in the main WebView. Main-frame gestures open externally.
            // Anything else is dropped.
            case 0: {
                Intrinsics.checkNotNullParameter(view, "v");
                Intrinsics.checkNotNullParameter(webResourceRequest, "request");
                Uri url = webResourceRequest.getUrl();
                // A main WebView already released after a renderer crash is never loaded into.
                if (!mainActivity.webViewCrashed && (Intrinsics.areEqual(url.getScheme(), "http") || Intrinsics.areEqual(url.getScheme(), "https")) && mainActivity.opensInApp(url)) {
                    mainActivity.getWebView().loadUrl(url.toString());
                } else if (webResourceRequest.isForMainFrame() && webResourceRequest.hasGesture()) {
                    String target = url.toString();
                    Intrinsics.checkNotNullExpressionValue(target, "toString(...)");
                    mainActivity.openExternal(target);
                }
                view.destroy();
                return true;
            }
            default: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(webResourceRequest, "request");
                Uri url = webResourceRequest.getUrl();
                String scheme = url.getScheme();
                if (scheme != null) {
                    // Locale.ROOT keeps the lowercasing of the scheme independent of the device
                    // locale.
                    Locale locale = Locale.ROOT;
                    String lowerCase = scheme.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    if (lowerCase.equals("http") || lowerCase.equals("https")) {
                        Set set = MainActivity.hostingDomains;
                        // Links not meant for the app leave only on main-frame navigations.
                        // Subframes load them in place.
                        if (!mainActivity.opensInApp(url) && webResourceRequest.isForMainFrame()) {
                            String target = url.toString();
                            Intrinsics.checkNotNullExpressionValue(target, "toString(...)");
                            mainActivity.openExternal(target);
                            return true;
                        }
                    } else if (lowerCase.equals("data") && webResourceRequest.isForMainFrame()) {
                        String target = url.toString();
                        Intrinsics.checkNotNullExpressionValue(target, "toString(...)");
                        Set set = MainActivity.hostingDomains;
                        mainActivity.handleDownload(target, null, null, null);
                        return true;
                    } else {
                        // These schemes load inside the WebView.
                        switch (lowerCase) {
                            case "blob":
                                return false;
                            case "data":
                                return false;
                            case "about":
                                return false;
                            case "javascript":
                                return false;
                            default:
                                // The deep-link scheme matches case-insensitively. When no target
                                // can be extracted, the link is consumed without loading anything.
                                if (!StringsKt.isBlank(mainActivity.getConfig().deepLinkScheme()) && lowerCase.equals(mainActivity.getConfig().deepLinkScheme().toLowerCase(locale))) {
                                    String extractDeepLink = mainActivity.extractDeepLink(new Intent("android.intent.action.VIEW", url));
                                    if (extractDeepLink != null) {
                                        view.loadUrl(extractDeepLink);
                                    }
                                    return true;
                                } else if (webResourceRequest.isForMainFrame() && webResourceRequest.hasGesture()) {
                                    String target = url.toString();
                                    Intrinsics.checkNotNullExpressionValue(target, "toString(...)");
                                    mainActivity.openExternal(target);
                                    return true;
                                } else {
                                    return true;
                                }
                        }
                    }
                }
                // A null scheme and in-app http(s) links load in the WebView.
                return false;
            }
        }
    }
}
