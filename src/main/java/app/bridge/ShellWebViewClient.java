/*
 * Handles WebView callbacks for a MainActivity, and variant chooses which handling applies.
 * Variant 1 drives the main browser view. Variant 0 handles navigation and renderer crashes for a
 * secondary view, and every other callback for it defers to the base WebViewClient. For variant 1,
 * a page start updates the URL bar, injects scripts, arms a page-timeout runnable on the
 * activity's main handler and shows the progress bar. Page commit or finish clears that handler's
 * pending work, and finish then injects configured CSS and JS, tracks the offline-page flag and
 * flushes cookies. Main-frame network, HTTP 5xx and SSL errors become the activity's error page,
 * and requests to /__fhta_proxy on the asset host are fetched natively, with HLS playlists
 * rewritten line by line.
 */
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

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class ShellWebViewClient extends WebViewClient {
    /**
     * Read by every overridden callback to choose its branch. Only 0 and 1 have their own
     * handling, and any other value takes the default branches.
     */
    public final int variant;
    /**
     * The activity whose fields and methods these callbacks read and change. Every instance shares
     * its state, such as currentUrl, the main handler and the offline flag.
     */
    public final MainActivity activity;

    public ShellWebViewClient(MainActivity mainActivity, int variant) {
        super();
        this.variant = variant;
        this.activity = mainActivity;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Keeps currentUrl and the URL bar in step with each history update. A null url is still
        // passed to updateUrlBar but leaves currentUrl unchanged.
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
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
                // Clears every pending main-handler callback, including the page-timeout runnable
                // posted in onPageStarted, once the new page first becomes visible.
                this.activity.mainHandler.removeCallbacksAndMessages(null);
                return;
            default:
                super.onPageCommitVisible(view, url);
                return;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        StringBuilder script;
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                MainActivity mainActivity = this.activity;
                // Clears all pending main-handler work again, because the load has ended and the
                // timeout must not fire after it.
                mainActivity.mainHandler.removeCallbacksAndMessages(null);
                // Both chrome and progress must be initialized before any page finishes. A null
                // value for either reaches the uninitialized-property throws at the end of this
                // branch.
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
                        // Config-driven injection skips the built-in error page and data: URLs. A
                        // null url still receives it, because only a non-null data: URL is
                        // excluded.
                        if (!Intrinsics.areEqual(url, "https://appassets.androidplatform.net/__fhta/error")) {
                            if (url == null || !StringsKt.startsWith(url, "data:", false)) {
                                script = new StringBuilder();
                                // Each piece is appended to one buffer, so a single
                                // evaluateJavascript call runs them in this order: API script,
                                // CSS, long-press style, then the configured JS.
                                if (mainActivity.getConfig().bridgeEnabled()) {
                                    script.append(mainActivity.apiScript.getValue());
                                }
                                String cssText = mainActivity.getConfig().json.optString("injectCss", "");
                                Intrinsics.checkNotNullExpressionValue(cssText, "optString(...)");
                                if (!StringsKt.isBlank(cssText)) {
                                    // The __fhta_css id keeps this CSS from being added twice when
                                    // a page finishes more than once. JSONObject.quote turns the
                                    // CSS text into a valid JavaScript string literal.
                                    script.append("(function(){if(document.getElementById('__fhta_css'))return;var s=document.createElement('style');s.id='__fhta_css';s.textContent=");
                                    script.append(JSONObject.quote(cssText));
                                    script.append(";(document.head||document.documentElement).appendChild(s);})();");
                                }
                                // disableLongPress defaults to false. When it is set, text
                                // selection and the touch callout are turned off everywhere except
                                // in input and textarea elements.
                                if (mainActivity.getConfig().json.optBoolean("disableLongPress", false)) {
                                    script.append("(function(){var s=document.createElement('style');s.textContent='*{-webkit-touch-callout:none;-webkit-user-select:none;user-select:none}input,textarea{-webkit-user-select:text;user-select:text}';(document.head||document.documentElement).appendChild(s);})();");
                                }
                                String injectJs = mainActivity.getConfig().json.optString("injectJs", "");
                                Intrinsics.checkNotNullExpressionValue(injectJs, "optString(...)");
                                if (!StringsKt.isBlank(injectJs)) {
                                    // The newline before the closing brace keeps a trailing //
                                    // comment in injectJs from swallowing the catch block. Runtime
                                    // errors are logged to the console and do not stop the script.
                                    script.append("try{");
                                    script.append(injectJs);
                                    script.append("\n}catch(e){console.error(e)}");
                                }
                                // Nothing is evaluated when no piece applied, for example when the
                                // bridge is off and no CSS or JS is configured.
                                if (script.length() > 0) {
                                    view.evaluateJavascript(script.toString(), null);
                                }
                            }
                        }
                        // The start script is offered both at page start and at finish while
                        // themeScriptAdded is false. A null value from startScript means there is
                        // nothing to inject.
                        if (!mainActivity.themeScriptAdded && url != null && !StringsKt.startsWith(url, "data:", false)) {
                            String injectStartJs = mainActivity.startScript.getValue();
                            if (injectStartJs != null) {
                                view.evaluateJavascript(injectStartJs, null);
                            }
                        }
                        if (url != null && !url.equals("https://appassets.androidplatform.net/__fhta/error") && !StringsKt.startsWith(url, "data:", false)) {
                            // adController must already be set for real pages. The getClass() call
                            // on deferredActions that follows throws if that field is null and
                            // otherwise has no effect.
                            if (mainActivity.adController == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("ads");
                                throw null;
                            }
                            mainActivity.deferredActions.getClass();
                        }
                        // waitForLoad defaults to true, so the splash is dismissed after a page
                        // finishes unless the splash config sets it to false.
                        if (mainActivity.getConfig().splash().optBoolean("waitForLoad", true)) {
                            mainActivity.dismissSplashLater();
                        }
                        // Writes the in-memory cookies to persistent storage after every finished
                        // load, so they outlive a process kill.
                        CookieManager.getInstance().flush();
                        return;
                    }
                    // Reached only when progress is null.
                    Intrinsics.throwUninitializedPropertyAccessException("progress");
                    throw null;
                }
                // Reached only when chrome is null.
                Intrinsics.throwUninitializedPropertyAccessException("chrome");
                throw null;
            default:
                super.onPageFinished(view, url);
                return;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                if (url != null) {
                    // A null url leaves currentUrl unchanged but still goes to updateUrlBar.
                    this.activity.currentUrl = url;
                }
                this.activity.updateUrlBar(url);
                this.activity.backDelegated = false;
                if (url != null && !url.equals("https://appassets.androidplatform.net/__fhta/error") && !StringsKt.startsWith(url, "data:", false)) {
                    this.activity.deferredActions.getClass();
                }
                // The bridge script is pushed only to remote pages. It is skipped when
                // bridgeScriptAdded is set, for URLs that start with the https asset-host origin,
                // for data: URLs and for a null url.
                if (this.activity.getConfig().bridgeEnabled() && !this.activity.bridgeScriptAdded && url != null && !StringsKt.startsWith(url, "https://appassets.androidplatform.net", false) && !StringsKt.startsWith(url, "data:", false)) {
                    view.evaluateJavascript(this.activity.bridgeScript.getValue(), null);
                }
                // refreshScriptAdded gates dynamicScript, just as themeScriptAdded gates
                // startScript below. Either provider may yield null, which skips its injection.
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
                // Clears the previous page's timeout before a new one is armed, so only the latest
                // load can time out.
                this.activity.mainHandler.removeCallbacksAndMessages(null);
                // pageTimeoutMs defaults to 25000, and zero or a negative value disables the
                // timeout. The posted runnable fires after that delay unless a later commit,
                // finish or start clears the handler first. For example, with the default, a page
                // still not committed 25000 ms after start triggers it.
                if (url != null && !StringsKt.startsWith(url, "data:", false) && this.activity.getConfig().json.optLong("pageTimeoutMs", 25000) > 0) {
                    MainActivity mainActivity = this.activity;
                    mainActivity.mainHandler.postDelayed(new ActionRunnable(view, mainActivity, url, 5), mainActivity.getConfig().json.optLong("pageTimeoutMs", 25000));
                }
                // progressBar defaults to true. A null url still shows the bar, but data: URLs do
                // not.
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
                super.onPageStarted(view, url, favicon);
                return;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                Intrinsics.checkNotNullParameter(error, "error");
                // Subresource failures are ignored. Only main-frame errors replace the page.
                if (request.isForMainFrame()) {
                    int errorCode = error.getErrorCode();
                    CharSequence description = error.getDescription();
                    String message;
                    // A null description, or one whose toString is null, becomes an empty message.
                    if (description == null || (message = description.toString()) == null) {
                        message = "";
                    }
                    // SERVER is the default kind. Only the connectivity-dependent path below can
                    // switch it to OFFLINE.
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
                                String failingUrl = request.getUrl().toString();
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
                    // Reached for host lookup, unknown, timeout, IO, connect and
                    // proxy-authentication errors. For example, ERROR_HOST_LOOKUP with no network
                    // gives OFFLINE, and the same error with a network gives SERVER.
                    String failingUrl = request.getUrl().toString();
                    if (!mainActivity.isNetworkAvailable()) {
                        errorKind = ErrorKind.OFFLINE;
                    }
                    mainActivity.showErrorPage(failingUrl, message, errorKind);
                    return;
                } else {
                    return;
                }
            default:
                super.onReceivedError(view, request, error);
                return;
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        String reason;
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                Intrinsics.checkNotNullParameter(response, "response");
                if (request.isForMainFrame()) {
                    int statusCode = response.getStatusCode();
                    // Only main-frame 5xx responses from hosts other than the asset host show the
                    // error page, and 4xx pages render as served. For example, status 503 with
                    // reason "Service Unavailable" gives the message "HTTP 503 Service
                    // Unavailable", while a null reason leaves "HTTP 503 " with a trailing space.
                    if (statusCode >= 500 && !Intrinsics.areEqual(request.getUrl().getHost(), "appassets.androidplatform.net")) {
                        MainActivity mainActivity = this.activity;
                        String failingUrl = request.getUrl().toString();
                        StringBuilder text = new StringBuilder("HTTP ");
                        text.append(statusCode);
                        text.append(' ');
                        String reasonPhrase = response.getReasonPhrase();
                        if (reasonPhrase == null) {
                            reason = "";
                        } else {
                            reason = reasonPhrase;
                        }
                        text.append(reason);
                        String message = text.toString();
                        mainActivity.showErrorPage(failingUrl, message, ErrorKind.SERVER);
                        return;
                    }
                    return;
                }
                return;
            default:
                super.onReceivedHttpError(view, request, response);
                return;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(handler, "handler");
                Intrinsics.checkNotNullParameter(error, "error");
                // The handler is cancelled before anything else, so the load never proceeds on a
                // certificate error, whether or not an error page follows.
                handler.cancel();
                String current = this.activity.currentUrl;
                String currentBase = current != null ? StringsKt.trimEnd(current, '/') : null;
                // Only show the error page when the failing URL is the page still loading
                if (view.getProgress() < 100 && currentBase != null) {
                    String url = error.getUrl();
                    // Both URLs are compared with trailing slashes trimmed. A mismatch, a finished page, or an
                    // unknown currentUrl cancels silently.
                    if (Intrinsics.areEqual(url != null ? StringsKt.trimEnd(url, '/') : null, currentBase)) {
                        // The error page receives the untrimmed URL from the error, not the
                        // trimmed form used in the comparison.
                        this.activity.showErrorPage(error.getUrl(), "The security certificate is not trusted", ErrorKind.SSL);
                        return;
                    }
                    return;
                }
                return;
            default:
                super.onReceivedSslError(view, handler, error);
                return;
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (this.variant) {
            // Variant 0 only destroys the crashed view. Returning true tells WebView the crash was
            // handled, so the app process is not killed.
            case 0:
                Intrinsics.checkNotNullParameter(view, "v");
                try {
                    view.destroy();
                } catch (Throwable ignored) {
                }
                return true;
            default: {
                Intrinsics.checkNotNullParameter(view, "view");
                // The view is detached from its parent first, so the layout no longer holds the
                // dead view when it is destroyed.
                ViewParent parent = view.getParent();
                ViewGroup viewGroup = null;
                if (parent instanceof ViewGroup) {
                    viewGroup = (ViewGroup) parent;
                }
                if (viewGroup != null) {
                    viewGroup.removeView(view);
                }
                // Any throwable from destroy is swallowed, so crash handling continues to the
                // recovery step.
                try {
                    view.destroy();
                } catch (Throwable ignored) {
                }
                // Only a crash of the activity's main WebView starts recovery. Any other view is
                // just removed and destroyed.
                if (view == this.activity.getWebView()) {
                    MainActivity mainActivity = this.activity;
                    // webViewCrashed stops later navigations from loading into this destroyed
                    // view.
                    mainActivity.webViewCrashed = true;
                    // The static lastFailedUrl carries the current URL across the activity
                    // recreation.
                    MainActivity.lastFailedUrl = mainActivity.currentUrl;
                    // When the activity is not resumed, recreation is postponed by setting
                    // recreatePending instead of recreating now.
                    if (!mainActivity.resumed) {
                        mainActivity.recreatePending = true;
                    } else {
                        long currentTimeMillis = System.currentTimeMillis();
                        // restartCount resets to 0 when more than 60000 ms have passed since the
                        // last recorded launchTime, and it is then incremented. For example, a
                        // crash 30 s after the previous one raises the count from 1 to 2, while
                        // one 90 s later resets it to 0 and then makes it 1.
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
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (this.variant) {
            case 1:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                // The proxy is served only when httpProxy is true and the request targets the
                // /__fhta_proxy path on the asset host. Every other request is answered by the
                // activity's interceptRequest.
                if (this.activity.getConfig().json.optBoolean("httpProxy", false) && Intrinsics.areEqual(request.getUrl().getHost(), "appassets.androidplatform.net") && Intrinsics.areEqual(request.getUrl().getPath(), "/__fhta_proxy")) {
                    String userAgent = this.activity.userAgent;
                    // When isLocalPage() is false, the request is refused with 403 before any
                    // other check.
                    boolean rejected = !this.activity.isLocalPage();
                    boolean allowPrivate = this.activity.getConfig().json.optBoolean("httpProxyPrivate", false);
                    if (rejected) {
                        return HttpFetcher.errorResponse("origin", 403);
                    }
                    String method = request.getMethod();
                    // CORS preflight OPTIONS requests get an empty 204 with corsHeaders and are
                    // never forwarded upstream.
                    if (method != null && method.equalsIgnoreCase("OPTIONS")) {
                        byte[] empty = new byte[0];
                        return new WebResourceResponse("text/plain", "utf-8", 204, "No Content", (Map) HttpFetcher.corsHeaders, new ByteArrayInputStream(empty));
                    }
                    Uri url = request.getUrl();
                    // The u parameter carries the target URL. A missing one gives 400, and only
                    // absolute http or https targets are fetched.
                    String target = url.getQueryParameter("u");
                    if (target == null) {
                        return HttpFetcher.errorResponse("missing url", 400);
                    }
                    if (!StringsKt.startsWith(target, "http://", false) && !StringsKt.startsWith(target, "https://", false)) {
                        return HttpFetcher.errorResponse("bad url", 400);
                    }
                    try {
                        // The optional b parameter carries the request body in Base64. A bad
                        // encoding throws IllegalArgumentException, which the catch below turns
                        // into 502.
                        String bodyParameter = url.getQueryParameter("b");
                        byte[] body = bodyParameter != null ? Base64.decode(bodyParameter, Base64.DEFAULT) : null;
                        String requestMethod = request.getMethod();
                        Intrinsics.checkNotNullExpressionValue(requestMethod, "getMethod(...)");
                        Map<String, String> requestHeaders = request.getRequestHeaders();
                        Intrinsics.checkNotNullExpressionValue(requestHeaders, "getRequestHeaders(...)");
                        // Forwards the page's method and headers with the activity's user agent
                        // and a timeout value of 20000. allowPrivate comes from the
                        // httpProxyPrivate setting, which defaults to false.
                        WebResponse fetched = HttpFetcher.fetch(target, requestMethod, requestHeaders, body, userAgent, 20000, allowPrivate);
                        String mimeType = fetched.mimeType;
                        boolean textual = StringsKt.startsWith(mimeType, "text/", false) || StringsKt.contains(mimeType, "json", false) || StringsKt.contains(mimeType, "javascript", false) || StringsKt.contains(mimeType, "xml", false) || StringsKt.contains(mimeType, "mpegurl", false);
                        String reason = fetched.reason;
                        // A blank reason becomes "OK", because WebResourceResponse rejects an
                        // empty reason phrase.
                        if (StringsKt.isBlank(reason)) {
                            reason = "OK";
                        }
                        if (StringsKt.contains(mimeType, "mpegurl", false) || StringsKt.endsWith(StringsKt.substringBefore(target, '?', target), ".m3u8", false)) {
                            // Playlists are read as text and rewritten line by line against their URL
                            String text;
                            // The whole playlist is read into memory and decoded with charset
                            // UTF-8. try-with-resources closes the stream.
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(fetched.body, Charsets.UTF_8), 8192)) {
                                text = ShellUtilsKt.readReaderText(reader);
                            }
                            // new URL throws for a malformed target, and that error ends up as a
                            // 502 from the catch below.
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
                            // A limit of -1 puts no cap on the number of lines, so the "..."
                            // truncation marker is never used.
                            String rewritten = CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", new ResultHandler(5, playlistUrl));
                            String playlistMime = fetched.mimeType;
                            int status = fetched.status;
                            LinkedHashMap headers = fetched.headers;
                            byte[] bytes = rewritten.getBytes(Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                            // The rewritten UTF-8 bytes replace the body, while status, reason and
                            // headers stay those of the upstream response.
                            return new WebResourceResponse(playlistMime, "utf-8", status, reason, headers, new ByteArrayInputStream(bytes));
                        }
                        // A body that is not a playlist streams straight through from the fetch.
                        // Binary types pass a null encoding, and textual ones fall back to utf-8
                        // when the upstream gave no charset.
                        String responseMime = fetched.mimeType;
                        String encoding = null;
                        if (textual) {
                            encoding = fetched.encoding;
                            if (encoding == null) {
                                encoding = "utf-8";
                            }
                        }
                        return new WebResourceResponse(responseMime, encoding, fetched.status, reason, fetched.headers, fetched.body);
                    } catch (Exception e) {
                        // Any failure in decoding, fetching or rewriting becomes a 502 whose body
                        // is the exception's simple class name, a colon and its message. A null
                        // message leaves only the name and the colon.
                        String simpleName = e.getClass().getSimpleName();
                        String message = e.getMessage();
                        if (message == null) {
                            message = "";
                        }
                        return HttpFetcher.errorResponse(simpleName + ": " + message, 502);
                    }
                } else {
                    MainActivity mainActivity = this.activity;
                    Uri requestUrl = request.getUrl();
                    Intrinsics.checkNotNullExpressionValue(requestUrl, "getUrl(...)");
                    // Requests outside the proxy path, and every request while httpProxy is off,
                    // are answered by the activity, which may return null to let WebView load them
                    // itself.
                    return mainActivity.interceptRequest(requestUrl);
                }
            default:
                return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        MainActivity mainActivity = this.activity;
        switch (this.variant) {
            // Variant 0 serves a throwaway view. Its URL loads in the main WebView when the scheme
            // is http or https, opensInApp allows it and the main view has not crashed. Otherwise
            // a main-frame navigation with a user gesture opens externally, and anything else is
            // dropped. The throwaway view is destroyed in every case.
            case 0: {
                Intrinsics.checkNotNullParameter(view, "v");
                Intrinsics.checkNotNullParameter(request, "request");
                Uri url = request.getUrl();
                if (!mainActivity.webViewCrashed && (Intrinsics.areEqual(url.getScheme(), "http") || Intrinsics.areEqual(url.getScheme(), "https")) && mainActivity.opensInApp(url)) {
                    mainActivity.getWebView().loadUrl(url.toString());
                } else if (request.isForMainFrame() && request.hasGesture()) {
                    String target = url.toString();
                    Intrinsics.checkNotNullExpressionValue(target, "toString(...)");
                    mainActivity.openExternal(target);
                }
                view.destroy();
                return true;
            }
            default: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                // Returning false lets the WebView load the URL itself. Returning true means the
                // activity handled or blocked it.
                Uri url = request.getUrl();
                String scheme = url.getScheme();
                if (scheme != null) {
                    Locale locale = Locale.ROOT;
                    String lowerScheme = scheme.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(lowerScheme, "toLowerCase(...)");
                    // http and https URLs load in the WebView when opensInApp allows them or when
                    // they target a subframe. Only main-frame URLs that are not allowed in-app
                    // open externally.
                    if (lowerScheme.equals("http") || lowerScheme.equals("https")) {
                        if (!mainActivity.opensInApp(url) && request.isForMainFrame()) {
                            String target = url.toString();
                            Intrinsics.checkNotNullExpressionValue(target, "toString(...)");
                            mainActivity.openExternal(target);
                            return true;
                        }
                    } else if (lowerScheme.equals("data") && request.isForMainFrame()) {
                        String target = url.toString();
                        Intrinsics.checkNotNullExpressionValue(target, "toString(...)");
                        mainActivity.handleDownload(target, null, null, null);
                        return true;
                    } else {
                        // blob, about and javascript URLs, and subframe data: URLs, are left to
                        // the WebView.
                        switch (lowerScheme) {
                            case "blob":
                                return false;
                            case "data":
                                return false;
                            case "about":
                                return false;
                            case "javascript":
                                return false;
                            default:
                                // A scheme that equals the configured deep-link scheme, ignoring
                                // case, is converted by extractDeepLink and loaded in this view. A
                                // null result drops the navigation, which still returns true.
                                if (!StringsKt.isBlank(mainActivity.getConfig().deepLinkScheme()) && lowerScheme.equals(mainActivity.getConfig().deepLinkScheme().toLowerCase(locale))) {
                                    String deepLink = mainActivity.extractDeepLink(new Intent("android.intent.action.VIEW", url));
                                    if (deepLink != null) {
                                        view.loadUrl(deepLink);
                                    }
                                    return true;
                                } else if (request.isForMainFrame() && request.hasGesture()) {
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
                // Also reached for a URL with no scheme, which the WebView then loads itself.
                return false;
            }
        }
    }
}
