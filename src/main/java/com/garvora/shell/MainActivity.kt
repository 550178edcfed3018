/*
 * Hosts a configurable web app in one WebView and wraps it in native chrome built from
 * ShellConfig: bar fillers, toolbar, URL bar, tabs, drawer and splash. onCreate builds the views,
 * applies WebView settings, registers the JavaScript bridges and loads a restored, deep-linked or
 * start URL. interceptRequest serves files under www/ from a virtual https host and injects the
 * bridge script into HTML. Links, downloads, permission requests and activity results come back
 * through methods here, and their outcomes reach the page through dispatchEvent. currentUrl,
 * showingOfflinePage and failedUrl tie navigation, back handling and state saving together, and
 * the lifecycle callbacks pause and resume the WebView and device listeners.
 */
@file:Suppress("DEPRECATION")

package com.garvora.shell

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.ServiceWorkerController
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import appconfig.ShellConfig

import app.bridge.ActionRunnable
import app.bridge.ActionTask
import app.bridge.AnimatedView
import app.bridge.BackInvokedListener
import app.bridge.BridgeCommand
import app.bridge.ClickHandler
import app.bridge.DeviceBridge
import components.DownloadHandler
import app.bridge.ErrorScreen
import app.bridge.ErrorKind
import app.bridge.ErrorMessages
import app.bridge.HttpFetcher
import app.bridge.InterceptingWorkerClient
import app.bridge.LocationUpdateTask
import app.bridge.MainActivityTask
import app.bridge.MainChromeClient
import app.bridge.MultiStepCallback
import components.ModuleStub
import app.bridge.NetworkStateCallback
import app.bridge.NativeBridgeScript
import components.PermissionRequestTask
import app.bridge.PullToRefreshTouchListener
import app.bridge.ResultCallback
import app.bridge.RoundedOutlineProvider
import app.bridge.ResourceLoader
import app.bridge.SensorBridge
import app.bridge.ShellNavigator
import app.bridge.ShellWebViewClient
import app.bridge.NavigationAction
import app.bridge.PageScripts
import app.bridge.PatternHolder
import app.bridge.UrlPatterns
import app.bridge.WebBridge
import app.bridge.WindowInsetsListener
import app.bridge.FileNameUtils

import app.shell.util.cleanUserAgent
import app.shell.util.getSharedCacheDir
import app.shell.util.loadConfig
import app.shell.util.parseColorOr

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import java.nio.charset.Charset
import java.util.Locale

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Kept as a field so handleBack can call onHideCustomView directly to leave fullscreen
     * content.
     */
    lateinit var chromeClient: MainChromeClient
    /**
     * While set, back presses are not handled natively; handleBack sends them to the page as an
     * fhta:back event.
     */
    @JvmField var backDelegated = false
    /**
     * Volatile because currentOrigin reads it from the worker thread that runs performHttpRequest;
     * isLocalPage and onSaveInstanceState read it too.
     */
    @JvmField @Volatile var currentUrl: String? = null
    /**
     * Once set, the lifecycle methods stop calling into the WebView: onPause, onResume,
     * onNewIntent, onConfigurationChanged and onDestroy all check it.
     */
    @JvmField var webViewCrashed = false
    /**
     * Checked in onResume, which recreates the activity instead of resuming the WebView while this
     * is set.
     */
    @JvmField var recreatePending = false
    /**
     * Set in onCreate when no WebView can be constructed. Every later callback then returns early
     * or falls back to default Activity behaviour, because the lateinit views were never assigned.
     */
    @JvmField var webViewMissing = false
    /**
     * Holds the WebView created as an availability probe in onCreate until it is adopted as
     * webView; cleared right after.
     */
    var pendingWebView: WebView? = null
    var networkCallback: NetworkStateCallback? = null
    /**
     * True while the generated error page is displayed. It makes back navigation and
     * onSaveInstanceState work from failedUrl rather than from the error page URL.
     */
    @JvmField var showingOfflinePage = false
    @JvmField var fullscreen = false
    /**
     * The incoming deep link exactly as received, kept for the fhta:deeplink event even when the
     * URL actually loaded was rewritten from it.
     */
    var deepLinkUrl: String? = null
    var urlText: TextView? = null
    var closeButton: TextView? = null
    /**
     * Final user agent after the custom, desktop and suffix rules in onCreate; volatile because
     * performHttpRequest reads it on a worker thread.
     */
    @JvmField @Volatile var userAgent: String? = null
    /**
     * These three flags record whether each document-start script was actually registered. Each
     * stays false when its script is absent, the bridge is off, or the WebView lacks
     * DOCUMENT_START_SCRIPT.
     */
    @JvmField var bridgeScriptAdded = false
    @JvmField var refreshScriptAdded = false
    @JvmField var themeScriptAdded = false
    lateinit var webView: WebView
    lateinit var config: ShellConfig
    lateinit var bridge: WebBridge
    lateinit var deviceBridge: DeviceBridge
    /**
     * URL whose load was replaced by the error page; goBackTo skips it, and state saving stores it
     * so a restore retries it.
     */
    @JvmField var failedUrl: String? = null
    lateinit var adController: ModuleStub
    lateinit var billing: ModuleStub
    lateinit var adTop: FrameLayout
    lateinit var adBottom: FrameLayout
    /**
     * True only between onResume and onPause.
     */
    @JvmField var resumed = false
    lateinit var root: LinearLayout
    lateinit var topBar: View
    lateinit var bottomBar: View
    lateinit var content: FrameLayout
    lateinit var progress: ProgressBar
    lateinit var refreshSpinner: AnimatedView
    /**
     * The in-app URL bar. It exists only when external links open in the app and the close button
     * is enabled; when it is null, updateUrlBar and applyUrlBarColors return at once.
     */
    var extOverrideBar: LinearLayout? = null
    /**
     * Set once the page picks bar colors through applyBarColors; from then on
     * onConfigurationChanged no longer recomputes the bar colors from config.
     */
    var statusBarOverridden = false
    /**
     * Splash overlay attached to the decor view. When it is null, dismissSplashLater returns at
     * once.
     */
    @JvmField var splash: FrameLayout? = null
    /**
     * Wall-clock time at which the splash appeared, used to enforce its minimum display time.
     */
    var splashStart = 0L
    /**
     * View supplied for fullscreen content. While it is non-null the URL bar stays hidden and back
     * closes it first.
     */
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Pending WebView file chooser callback, answered in onActivityResult for request code 42 and
     * cleared before answering so it is answered only once.
     */
    @JvmField var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Camera output URI offered with a file chooser request; it is used only when the chooser
     * result carries no URIs.
     */
    @JvmField var cameraUri: Uri? = null
    /**
     * Time of the last back press that showed the exit hint, used by the two-second double-press
     * exit in exitOnBack.
     */
    var lastBackPress = 0L
    lateinit var sensors: SensorBridge
    lateinit var chrome: ShellNavigator
    @JvmField val deferredActions = ModuleStub()
    /**
     * Callbacks for startActivityWithCallback, keyed by request code. Each entry is removed when
     * its result arrives or when the launch fails.
     */
    val activityResults = HashMap<Int, (Int, Intent?) -> Any?>()
    /**
     * Callback request codes start at 1000, above the fixed codes 42 and 43 that onActivityResult
     * handles itself.
     */
    var nextRequestCode = 1000
    /**
     * Current bar fill colors. updateBarColors derives them from config, and applyBarColors lets
     * the page override them.
     */
    var statusBarColor = Color.WHITE
    var navBarColor = Color.WHITE

    /**
     * Permission set computed once, on first use, and consulted by hasPermission. Membership here
     * says nothing about whether the user granted the permission.
     */
    @Suppress("UNCHECKED_CAST")
    private val manifestPermissions: Set<String> by lazy { PageScripts(this, 0).invoke() as Set<String> }
    /**
     * Pending permission callbacks keyed by request code; onRequestPermissionsResult removes each
     * one as it answers.
     */
    val permissionCallbacks = HashMap<Int, (Boolean) -> Unit>()
    var nextPermissionCode = 100
    /**
     * A single shared Runnable dismisses the splash, so onDestroy can cancel exactly the callback
     * that dismissSplashLater posted.
     */
    val splashDismisser = MainActivityTask(this, 2)
    /**
     * Page scripts are produced lazily once and then reused. startScript and dynamicScript may be
     * null, in which case onCreate registers nothing for them; bridgeScript must exist, because it
     * is also injected into served HTML.
     */
    @JvmField val startScript = lazy { PageScripts(this, 1).invoke() as String? }
    @JvmField val bridgeScript = lazy { PageScripts(this, 2).invoke() as String }
    @JvmField val dynamicScript = lazy { PageScripts(this, 3).invoke() as String? }
    @JvmField val apiScript = lazy { NativeBridgeScript().invoke() as String }
    /**
     * Both handlers post to the main thread. They are kept separate so onDestroy can clear each
     * one's pending callbacks, including the splash timeout that is posted on timeoutHandler.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Permissions already asked for. onRequestPermissionsResult copies this set into the fhta_perm
     * preferences after every answer.
     */
    @Suppress("UNCHECKED_CAST")
    val askedPermissions: MutableSet<String> by lazy { PageScripts(this, 4).invoke() as MutableSet<String> }
    /**
     * For each request code, whether one granted permission is enough (true) or all must be
     * granted (false).
     */
    val permissionRequestFlags = HashMap<Int, Boolean>()

    companion object {
        // Companion fields are static, so they survive activity recreation within the process.
        // Once restartCount reaches 2, onCreate shows an error page for lastFailedUrl instead of
        // loading again, then resets both.
        @JvmField var restartCount = 0
        @JvmField var launchTime = 0L
        @JvmField var lastFailedUrl: String? = null
        // Request code for the contact picker; its result goes to pendingContactId through
        // ResultCallback.
        const val REQ_PICK_CONTACT = 43
        // Shared hosting suffixes under which sibling subdomains are separate sites. baseDomain
        // keeps the whole host for these instead of collapsing it to the last two labels.
        @JvmField val hostingDomains: Set<String> = setOf(
            "github.io", "netlify.app", "vercel.app", "pages.dev", "web.app",
            "firebaseapp.com", "herokuapp.com", "surge.sh", "glitch.me", "repl.co"
        )

        // Virtual https host for bundled files. Requests to it are answered by interceptRequest
        // from assets under www/, except the /__fhta_proxy path, which is passed on.
        private const val ASSET_HOST = "appassets.androidplatform.net"
        private const val ASSET_BASE = "https://appassets.androidplatform.net"
        // Base and history URL of the generated error page, so goBackTo, updateUrlBar and state
        // saving can recognise and skip it.
        private const val ERROR_URL = "https://appassets.androidplatform.net/__fhta/error"

        // Perceived brightness with the 0.299/0.587/0.114 weights, where above 160 counts as
        // light. White gives 255 and is light; pure red gives about 76 and is dark; grey
        // 200,200,200 gives 200 and is light.
        @JvmStatic
        fun isLightColor(color: Int): Boolean {
            val luminance = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114
            return luminance > 160.0
        }

        // Checks a fixed table of web formats first, then the platform map, then falls back to
        // application/octet-stream. The extension is everything after the last dot, lower-cased:
        // "js/App.MJS" gives "mjs" and text/javascript. A path without a dot gives an empty
        // extension.
        @JvmStatic
        fun mimeTypeFor(path: String): String {
            val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
            when (extension) {
                "js" -> return "text/javascript"
                "py" -> return "text/x-python"
                "cjs" -> return "text/javascript"
                "css" -> return "text/css"
                "htm" -> return "text/html"
                "map" -> return "application/json"
                "mjs" -> return "text/javascript"
                "mp3" -> return "audio/mpeg"
                "mp4" -> return "video/mp4"
                "ogg" -> return "audio/ogg"
                "otf" -> return "font/otf"
                "svg" -> return "image/svg+xml"
                "ttf" -> return "font/ttf"
                "txt" -> return "text/plain"
                "wav" -> return "audio/wav"
                "xml" -> return "application/xml"
                "html" -> return "text/html"
                "json" -> return "application/json"
                "wasm" -> return "application/wasm"
                "webm" -> return "video/webm"
                "woff" -> return "font/woff"
                "woff2" -> return "font/woff2"
                "webmanifest" -> return "application/manifest+json"
            }
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        }

        @JvmStatic
        fun baseDomain(host: String): String {
            val trimmed = host.lowercase(Locale.ROOT).trimEnd('.')
            val labels = trimmed.split('.')
            if (labels.size <= 2) return trimmed
            // Numeric hosts (IP addresses) are compared as they are.
            if (host.all { it.isDigit() || it == '.' }) return trimmed
            if (hostingDomains.contains(labels.takeLast(2).joinToString("."))) return trimmed
            // Second-level labels that, under a two-letter country code, belong to the suffix
            // rather than to the site.
            val secondLevel = setOf("co", "com", "org", "net", "gov", "edu", "ac", "or", "ne", "go", "gob", "nic", "mil")
            val keep = if (labels.last().length == 2 && secondLevel.contains(labels[labels.size - 2])) 3 else 2
            return labels.takeLast(keep).joinToString(".")
        }
    }

    /**
     * Serves a bundled file for a request to the asset host, or returns null so the WebView loads
     * the request itself. Paths are decoded and made relative. An empty path or a trailing slash
     * asks for index.html.
     */
    fun interceptRequest(uri: Uri): WebResourceResponse? {
        if (uri.host != ASSET_HOST || uri.path == "/__fhta_proxy") return null
        var path = Uri.decode(uri.path ?: "/").trimStart('/')
        if (path.isEmpty() || path.endsWith("/")) path += "index.html"
        // Any ".." in the decoded path is refused with the 404 page, so lookups cannot leave the
        // www/ folder.
        if (path.contains("..")) return notFoundResponse()
        // Lookup order for "/about": www/about, then www/about/index.html, then www/about.html,
        // then the start page when spaFallback is on and the last segment has no dot. A missing
        // "/img/logo.png" has a dot, so it gets the 404 page instead. path is updated to whichever
        // file was found, because its extension decides the MIME type.
        var stream = openAsset("www/$path")
        if (stream == null) {
            stream = openAsset("www/$path/index.html")
            if (stream != null) {
                path = "$path/index.html"
            } else {
                stream = openAsset("www/$path.html")
                if (stream != null) {
                    path = "$path.html"
                } else if (config.json.optBoolean("spaFallback", true) &&
                    !path.substringAfterLast('/', path).contains('.')
                ) {
                    stream = openAsset("www/" + config.startPage())
                    if (stream != null) path = config.startPage()
                }
            }
        }
        if (stream == null) return notFoundResponse()
        // Every asset response allows any origin and disables caching. The two cross-origin
        // isolation headers are added only when crossOriginIsolated is set in config.
        val headers = HashMap<String, String>()
        headers["Access-Control-Allow-Origin"] = "*"
        headers["Cache-Control"] = "no-cache"
        if (config.json.optBoolean("crossOriginIsolated", false)) {
            headers["Cross-Origin-Opener-Policy"] = "same-origin"
            headers["Cross-Origin-Embedder-Policy"] = "credentialless"
        }
        val mime = mimeTypeFor(path)
        // Text-like types declare UTF-8; for all other types the encoding is left null.
        val encoding = if (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json") ||
            mime.contains("svg")
        ) "utf-8" else null
        // HTML is rewritten only when the bridge must be injected or HTTP proxy rewriting is on.
        // All other files are streamed unchanged by the last return.
        if (mime == "text/html" && (config.bridgeEnabled() || config.json.optBoolean("httpProxy", false))) {
            val available = runCatching { stream.available() }.getOrDefault(0)
            // A failing available() counts as 0, which sends the page through the full read below.
            // Pages above 4194304 bytes (4 MiB) are streamed, unless httpProxy is on, since that
            // rewriting needs the whole text.
            if (available > 4194304 && !config.json.optBoolean("httpProxy", false)) {
                // Large pages are streamed: the bridge script goes into the first 64 KB only.
                val head = ByteArray(65536)
                var length = 0
                // Reads until 64 KB are filled or the stream ends, because a single read may
                // return fewer bytes than asked.
                while (length < 65536) {
                    val read = stream.read(head, length, 65536 - length)
                    if (read < 0) break
                    length += read
                }
                // Latin-1 maps each byte to exactly one char, so regex positions in text equal
                // byte offsets in head whatever the page's real encoding.
                val text = String(head, 0, length, Charsets.ISO_8859_1)
                val match = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(text)
                    ?: Regex("<html[^>]*>", RegexOption.IGNORE_CASE).find(text)
                // The script goes after the first <head ...> tag, else after <html ...>; with
                // neither, insertAt is 0 and the script goes first. Example: a head starting
                // "<html><head>" matches up to index 11, so insertAt is 12.
                val insertAt = (match?.range?.last ?: -1) + 1
                // Escaping "</script" keeps a literal inside the bridge code from closing the
                // inline script tag early.
                val script = ("<script>" + bridgeScript.value.replace("</script", "<\\/script") + "</script>")
                    .toByteArray(Charsets.UTF_8)
                val out = ByteArrayOutputStream(script.size + length)
                out.write(head, 0, insertAt)
                out.write(script)
                out.write(head, insertAt, length - insertAt)
                // The rebuilt head is followed by the untouched rest of the asset stream, so the
                // page is never held fully in memory.
                val combined = SequenceInputStream(ByteArrayInputStream(out.toByteArray()), stream)
                return WebResourceResponse(mime, "utf-8", 200, "OK", headers, combined)
            }
            // Smaller pages are read whole so they can be decoded, rewritten and re-encoded as
            // UTF-8.
            val bytes = stream.use { it.readBytes() }
            // Byte order mark first, then a <meta charset> in the first 2 KB, else UTF-8.
            val charset = when {
                bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() ->
                    Charsets.UTF_8
                bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16LE
                bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> Charsets.UTF_16BE
                else -> {
                    // Only the first 2048 bytes are searched for a meta charset, and a name the
                    // runtime does not know falls back to UTF-8.
                    val text = String(bytes, 0, minOf(bytes.size, 2048), Charsets.ISO_8859_1)
                    val name = Regex("<meta[^>]+charset\\s*=\\s*[\"']?\\s*([A-Za-z0-9_\\-:.]+)", RegexOption.IGNORE_CASE)
                        .find(text)?.groupValues?.get(1)
                    if (name != null) {
                        runCatching { Charset.forName(name) }.getOrNull() ?: Charsets.UTF_8
                    } else {
                        Charsets.UTF_8
                    }
                }
            }
            // A leading U+FEFF left by decoding is dropped, because the response is re-encoded as
            // UTF-8 without a byte order mark.
            var html = String(bytes, charset).removePrefix("\uFEFF")
            if (config.json.optBoolean("httpProxy", false)) {
                if (html.contains("http://")) {
                    val rewritten = PatternHolder.srcAttrPattern.replace(html, UrlPatterns::rewriteAttribute)
                    html = PatternHolder.linkTagPattern.replace(rewritten, UrlPatterns::rewriteLink)
                }
            }
            // Same placement rule as the streamed path, applied to the decoded text: after <head>,
            // else after <html>, else at the very start.
            if (config.bridgeEnabled()) {
                val script = "<script>" + bridgeScript.value.replace("</script", "<\\/script") + "</script>"
                val headTag = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
                if (headTag != null) {
                    html = html.substring(0, headTag.range.last + 1) + script + html.substring(headTag.range.last + 1)
                } else {
                    val htmlTag = Regex("<html[^>]*>", RegexOption.IGNORE_CASE).find(html)
                    html = if (htmlTag != null) {
                        html.substring(0, htmlTag.range.last + 1) + script + html.substring(htmlTag.range.last + 1)
                    } else {
                        script + html
                    }
                }
            }
            // Whatever the source charset was, the body is now UTF-8, matching the declared
            // encoding.
            return WebResourceResponse(mime, "utf-8", 200, "OK", headers,
                ByteArrayInputStream(html.toByteArray(Charsets.UTF_8)))
        }
        return WebResourceResponse(mime, encoding, 200, "OK", headers, stream)
    }

    fun updateUrlBar(url: String?) {
        val bar = extOverrideBar ?: return
        val uri = if (url != null) Uri.parse(url) else null
        val external = uri != null && url != ERROR_URL && (uri.scheme == "http" || uri.scheme == "https") &&
            !isInternalUri(uri)
        if (external) {
            val shown = uri!!
            urlText?.text = shown.host?.removePrefix("www.") ?: url
            bar.findViewWithTag<View>("lock")?.visibility = if (shown.scheme == "https") View.VISIBLE else View.GONE
        }
        val show = external && customView == null
        if ((bar.visibility == View.VISIBLE) != show) {
            bar.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Returns at once unless the spinner is visible, so repeated calls do not restart the fade.
     * The fade clears alpha and shrinks the spinner to 40 % over 180 ms, then runs the end task.
     */
    fun hideRefreshSpinner() {
        if (refreshSpinner.visibility != View.VISIBLE) return
        refreshSpinner.animate().alpha(0f).scaleX(0.4f).scaleY(0.4f).setDuration(180L)
            .withEndAction(MainActivityTask(this, 6)).start()
    }

    /**
     * Enforces the splash minimum: remaining = minMs − elapsed, clamped at 0. With minMs 1000 and
     * 300 ms elapsed, the dismiss runs in 700 ms; after 1500 ms it runs at once. The same
     * splashDismisser is posted every time, so onDestroy can remove it.
     */
    fun dismissSplashLater() {
        val splashView = splash ?: return
        val remaining = config.splash().optLong("minMs", 1000L) - (System.currentTimeMillis() - splashStart)
        splashView.postDelayed(splashDismisser, remaining.coerceAtLeast(0L))
    }

    /**
     * With externalLinks set to "inapp" every URL stays in the WebView; otherwise only internal
     * ones do.
     */
    fun opensInApp(uri: Uri): Boolean =
        config.json.optString("externalLinks", "browser") == "inapp" || isInternalUri(uri)

    fun isDarkMode(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /**
     * If ACCESS_NETWORK_STATE is not in the permission set, the state cannot be queried and the
     * device is assumed online. Otherwise the active network must report the internet capability;
     * with no active network the capabilities are null and the result is false.
     */
    fun isNetworkAvailable(): Boolean {
        if (!hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) return true
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun isInternalUri(uri: Uri): Boolean {
        val host = uri.host
        if (host == null || host == ASSET_HOST) return true
        val startHost = Uri.parse(startUrl()).host
        if (startHost != null && baseDomain(host) == baseDomain(startHost)) return true
        val array = config.json.optJSONArray("internalHosts")
        val internalHosts = if (array != null) (0 until array.length()).map { array.optString(it) } else emptyList()
        return internalHosts.any { host == it || host.endsWith(".$it") || baseDomain(host) == baseDomain(it) }
    }

    /**
     * Builds a self-contained 404 page in the app colors, with a button back to the start page on
     * the asset host. Masking with 0xFFFFFF drops alpha so "%06X" yields six digits: opaque white
     * 0xFFFFFFFF becomes "#FFFFFF". The text is dark on light backgrounds and light on dark ones.
     */
    fun notFoundResponse(): WebResourceResponse {
        val bgHex = String.format("#%06X", backgroundColor() and 0xFFFFFF)
        val textHex = if (isLightColor(backgroundColor())) "#1F2937" else "#E5E7EB"
        val progHex = String.format("#%06X", 0xFFFFFF and config.color("progressColor", Color.parseColor("#3B82F6")))
        val homeUrl = "$ASSET_BASE/" + config.startPage()
        val notFound = "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<title>404</title><style>body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;" +
            "background:" + bgHex + ";color:" + textHex + ";font-family:system-ui,sans-serif;text-align:center}" +
            ".c{padding:32px;max-width:320px}.i{font-size:56px}h1{font-size:20px;margin:8px 0}p{opacity:.7;font-size:14px;margin:0 0 24px}" +
            "a{display:inline-block;background:" + progHex + ";color:#fff;border-radius:24px;padding:12px 32px;text-decoration:none;font-weight:600}" +
            "</style></head><body><div class=\"c\"><div class=\"i\">&#128269;</div><h1>Page not found</h1>" +
            "<p>This page isn't part of the app.</p><a href=\"" + homeUrl + "\">OK</a></div></body></html>"
        return WebResourceResponse("text/html", "utf-8", 404, "Not Found",
            mapOf("Access-Control-Allow-Origin" to "*"), ByteArrayInputStream(notFound.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Returns null instead of throwing, so interceptRequest can try its fallbacks one after
     * another.
     */
    fun openAsset(path: String): InputStream? = try { assets.open(path) } catch (_: IOException) { null }

    /**
     * intent: URIs are parsed into an Intent. Clearing the component and selector leaves the
     * target to normal resolution, and the URI grant flags are masked out. Every launch is marked
     * BROWSABLE, and plain URLs become an ACTION_VIEW intent.
     */
    fun openExternal(url: String) {
        try {
            val intent = if (url.startsWith("intent:")) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    component = null
                    selector = null
                    // Links must not hand out URI permissions.
                    flags = flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When no app handles an intent: URI, the browser_fallback_url is tried first if it is
            // http or https. It loads in the WebView if it opens in the app, otherwise it is
            // reopened as a plain URL. Next comes the store page for the intent's package, and
            // last a toast.
            if (url.startsWith("intent:")) {
                val parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                val fallback = parsed.getStringExtra("browser_fallback_url")?.let { Uri.parse(it) }?.takeIf {
                    it.scheme?.lowercase(Locale.ROOT) == "http" || it.scheme?.lowercase(Locale.ROOT) == "https"
                }
                if (fallback != null) {
                    if (opensInApp(fallback)) {
                        webView.loadUrl(fallback.toString())
                    } else {
                        openExternal(fallback.toString())
                    }
                } else if (parsed.`package` != null) {
                    tryStartActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + parsed.`package`)),
                        "No app can handle this action")
                } else {
                    Toast.makeText(this, ErrorMessages.text(ErrorScreen.NO_APP), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, ErrorMessages.text(ErrorScreen.NO_APP), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Any other failure, such as a malformed intent: URI rejected by parseUri, ends in a
            // generic toast.
            Toast.makeText(this, "Cannot open link", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Unlike isInternalUri, this treats a null URL or a URI without a host as not internal, and
     * only http, https or the asset host can count as internal.
     */
    fun isInternalUrl(url: String?): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        if (host == ASSET_HOST) return true
        return (uri.scheme == "http" || uri.scheme == "https") && isInternalUri(uri)
    }

    /**
     * Posts a PermissionRequestTask to the UI thread. anyGranted decides whether the callback gets
     * true when one permission is granted or only when all are; onRequestPermissionsResult applies
     * that rule.
     */
    fun requestPermissions(perms: Array<String>, anyGranted: Boolean, callback: (Boolean) -> Any?) {
        runOnUiThread(PermissionRequestTask(perms, callback, this, anyGranted))
    }

    fun resolveUrl(target: String): String? {
        var url = target.trim()
        if (url.isEmpty()) return null
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            val base = if (config.json.optString("mode", "local") == "url") {
                var configured = config.json.optString("url", "")
                val queryStart = configured.indexOf("?", 0, false)
                if (queryStart != -1) configured = configured.substring(0, queryStart)
                val uri = Uri.parse(configured)
                uri.scheme + "://" + uri.authority
            } else {
                ASSET_BASE
            }
            url = base + "/" + url.trimStart('/')
        }
        return url
    }

    /**
     * On failure it toasts unless the activity is finishing, reports fhta:error to the page with
     * the intent action and exception class name, and returns false.
     */
    fun tryStartActivity(intent: Intent, message: String): Boolean {
        return try {
            startActivity(intent)
            true
        } catch (e: Exception) {
            if (!isFinishing) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            val detail = JSONObject().put("action", intent.action ?: "").put("message", e.javaClass.simpleName)
            dispatchEvent("fhta:error", detail)
            false
        }
    }

    /**
     * A null argument leaves that bar's color alone, and a blank or unparseable string keeps the
     * current color. Setting statusBarOverridden stops theme changes from resetting these colors.
     * The root background follows the navigation bar color.
     */
    fun applyBarColors(statusBar: String?, navBar: String?) {
        statusBarOverridden = true
        if (statusBar != null) {
            var color = statusBarColor
            try {
                if (!statusBar.isBlank()) color = Color.parseColor(statusBar.trim())
            } catch (_: IllegalArgumentException) {
            }
            statusBarColor = color
        }
        if (navBar != null) {
            var color = navBarColor
            try {
                if (!navBar.isBlank()) color = Color.parseColor(navBar.trim())
            } catch (_: IllegalArgumentException) {
            }
            navBarColor = color
        }
        topBar.setBackgroundColor(statusBarColor)
        bottomBar.setBackgroundColor(navBarColor)
        root.setBackgroundColor(navBarColor)
        applyStatusIcons()
    }

    /**
     * Does nothing when offlinePage is off or the activity is finishing. Recording failedUrl and
     * showingOfflinePage lets back navigation and state saving work from the page that failed
     * instead of from the error page.
     */
    fun showErrorPage(url: String?, description: String, kind: ErrorKind) {
        if (!config.json.optBoolean("offlinePage", true) || isFinishing) return
        dismissSplashLater()
        failedUrl = url
        showingOfflinePage = true
        val bgHex = String.format("#%06X", backgroundColor() and 0xFFFFFF)
        val progHex = String.format("#%06X", 0xFFFFFF and config.color("progressColor", Color.parseColor("#3B82F6")))
        val textHex = if (isLightColor(backgroundColor())) "#1F2937" else "#E5E7EB"
        // Each error kind picks an icon and a localized title and message.
        val (icon, title, message) = when (kind) {
            ErrorKind.OFFLINE -> Triple("&#128268;", ErrorMessages.text(ErrorScreen.OFFLINE_T), ErrorMessages.text(ErrorScreen.OFFLINE_M))
            ErrorKind.SERVER -> Triple("&#9888;&#65039;", ErrorMessages.text(ErrorScreen.SERVER_T), ErrorMessages.text(ErrorScreen.SERVER_M))
            ErrorKind.TIMEOUT -> Triple("&#9203;", ErrorMessages.text(ErrorScreen.TIMEOUT_T), ErrorMessages.text(ErrorScreen.TIMEOUT_M))
            ErrorKind.SSL -> Triple("&#128274;", ErrorMessages.text(ErrorScreen.SSL_T), ErrorMessages.text(ErrorScreen.SSL_M))
        }
        // The page direction follows the default locale, so right-to-left languages lay out
        // correctly.
        val dir = if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) "rtl" else "ltr"
        // The description comes from the failed load and the retry label from ErrorMessages; both
        // are HTML-encoded before insertion.
        val safeDescription = TextUtils.htmlEncode(description)
        val safeRetry = TextUtils.htmlEncode(ErrorMessages.text(ErrorScreen.RETRY))
        val html = "<!doctype html><html dir=\"" + dir + "\"><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
            "<style>body{margin:0;height:100vh;display:flex;align-items:center;justify-content:center;background:" + bgHex +
            ";color:" + textHex + ";font-family:system-ui,sans-serif;text-align:center}\n" +
            ".c{padding:32px;max-width:320px}.i{font-size:56px;margin-bottom:12px}h1{font-size:20px;margin:0 0 8px}" +
            "p{opacity:.7;font-size:14px;margin:0 0 24px;line-height:1.5}\n" +
            "button{background:" + progHex + ";color:#fff;border:0;border-radius:24px;padding:12px 32px;font-size:15px;font-weight:600}" +
            "</style></head>\n" +
            "<body><div class=\"c\"><div class=\"i\">" + icon + "</div><h1>" + title + "</h1><p>" + message +
            "<br><small>" + safeDescription + "</small></p>\n" +
            "<button onclick=\"window.AndroidApp ? AndroidApp.reload() : history.back()\">" + safeRetry +
            "</button></div></body></html>"
        // The retry button calls AndroidApp.reload() when the bridge is present, else
        // history.back(). Using ERROR_URL as both base and history URL lets goBackTo, updateUrlBar
        // and the restore in onCreate recognise this page.
        webView.loadDataWithBaseURL(ERROR_URL, html, "text/html", "utf-8", ERROR_URL)
    }

    /**
     * Covers the window with a clickable overlay added to the decor view. It sits above the whole
     * layout, including the drawer, and takes all touches until it is dismissed.
     */
    fun showSplash() {
        val layout = FrameLayout(this)
        val background = config.splash().optString("background", "")
        layout.setBackgroundColor(parseColorOr(background, config.color("backgroundColor", Color.WHITE)))
        layout.isClickable = true
        // The bundled splash image if it opens and decodes, otherwise null.
        val bitmap = try {
            assets.open("fhta/splash.png").use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        }
        // With fullImage and an image, the image fills the screen center-cropped, with an optional
        // loader 72 dp above the bottom. Otherwise a centered column shows an icon (the splash
        // image or the app icon), an optional tagline and a loader.
        if (bitmap != null && config.splash().optBoolean("fullImage", false)) {
            val image = ImageView(this)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.setImageBitmap(bitmap)
            layout.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            if (config.splash().optBoolean("loaderOverImage", false)) {
                val loader = createLoader()
                if (loader != null) {
                    val (view, size) = loader
                    val params = FrameLayout.LayoutParams(size.width, size.height, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    params.bottomMargin = dp(72)
                    layout.addView(view, params)
                }
            }
        } else {
            val column = LinearLayout(this)
            column.orientation = LinearLayout.VERTICAL
            column.gravity = Gravity.CENTER_HORIZONTAL
            // iconSize in dp is clamped to 48–320: 400 becomes 320 and 20 becomes 48.
            val iconSize = dp(config.splash().optInt("iconSize", 112).coerceIn(48, 320))
            val icon = ImageView(this)
            icon.scaleType = ImageView.ScaleType.FIT_CENTER
            if (bitmap != null) {
                icon.setImageBitmap(bitmap)
            } else {
                icon.setImageDrawable(applicationInfo.loadIcon(packageManager))
            }
            // Any positive iconRadius turns on outline clipping, and the provider decides the
            // shape.
            if (config.splash().optInt("iconRadius", 24) > 0) {
                icon.clipToOutline = true
                icon.outlineProvider = RoundedOutlineProvider(this)
            }
            column.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))
            if (!config.splash().optString("tagline", "").isBlank()) {
                val tagline = TextView(this)
                tagline.text = config.splash().optString("tagline", "")
                val splashBackground = config.splash().optString("background", "")
                // The tagline contrasts with the splash background color, or with backgroundColor
                // as the fallback passed to parseColorOr.
                tagline.setTextColor(Color.parseColor(
                    if (isLightColor(parseColorOr(splashBackground, config.color("backgroundColor", Color.WHITE)))) "#374151"
                    else "#E5E7EB"))
                tagline.textSize = 16f
                tagline.gravity = Gravity.CENTER
                tagline.setPadding(dp(24), dp(16), dp(24), 0)
                column.addView(tagline)
            }
            val loader = createLoader()
            if (loader != null) {
                val (view, size) = loader
                val params = LinearLayout.LayoutParams(size.width, size.height)
                params.topMargin = dp(28)
                column.addView(view, params)
            }
            layout.addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        (window.decorView as ViewGroup).addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Marks the splash as shown and starts its minimum-time clock.
        splash = layout
        splashStart = System.currentTimeMillis()
        // With waitForLoad off, the splash only honours minMs. Otherwise task 4 is posted on
        // timeoutHandler for 10 seconds, and onDestroy clears it.
        if (!config.splash().optBoolean("waitForLoad", true)) {
            dismissSplashLater()
        } else {
            timeoutHandler.postDelayed(MainActivityTask(this, 4), 10000L)
        }
    }

    /**
     * The loader color is the splash loaderColor if it parses, else progressColor, else #3B82F6.
     * "circle" gives a square spinner of loaderSize dp (16–120). "bar" gives an indeterminate bar
     * four times loaderSize wide and loaderThickness (2–24) dp high, 160 × 6 dp with the defaults.
     * Any other value, including the default "none", returns null and no loader is added.
     */
    fun createLoader(): Pair<View, ViewGroup.LayoutParams>? {
        val custom = config.splash().optString("loaderColor", "")
        var color = config.color("progressColor", Color.parseColor("#3B82F6"))
        try {
            if (!custom.isBlank()) color = Color.parseColor(custom.trim())
        } catch (_: IllegalArgumentException) {
        }
        val tint = ColorStateList.valueOf(color)
        return when (config.splash().optString("loader", "none")) {
            "circle" -> {
                val size = dp(config.splash().optInt("loaderSize", 40).coerceIn(16, 120))
                val bar = ProgressBar(this)
                bar.indeterminateTintList = tint
                Pair(bar, ViewGroup.LayoutParams(size, size))
            }
            "bar" -> {
                val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
                bar.isIndeterminate = true
                bar.indeterminateTintList = tint
                Pair(bar, ViewGroup.LayoutParams(
                    dp(config.splash().optInt("loaderSize", 40).coerceIn(16, 120) * 4),
                    dp(config.splash().optInt("loaderThickness", 6).coerceIn(2, 24))))
            }
            else -> null
        }
    }

    /**
     * The callback is stored before launching so onActivityResult can find it. If launching
     * throws, the entry is removed and the callback gets 0 (RESULT_CANCELED) with no data, so
     * every caller hears back exactly once.
     */
    fun startActivityWithCallback(intent: Intent, callback: (Int, Intent?) -> Any?) {
        val requestCode = nextRequestCode++
        activityResults[requestCode] = callback
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            activityResults.remove(requestCode)
            callback(0, null)
        }
    }

    /**
     * Id of the bridge request waiting for a contact pick; onActivityResult consumes and clears it
     * for REQ_PICK_CONTACT.
     */
    var pendingContactId: String? = null

    val currentOrigin: String?
        get() = currentUrl?.let { Uri.parse(it) }?.let { it.scheme + "://" + it.authority }

    /**
     * Delegates to ActionTask kind 2 on the bridge, passing id, title and subtitle through.
     */
    fun authenticate(id: String, title: String, subtitle: String) {
        ActionTask(2, bridge, title, subtitle, id).invoke()
    }

    // Runs on a worker thread. The answer goes only to the origin that asked.
    fun performHttpRequest(id: String, requestJson: String, origin: String?) {
        // Any failure becomes a JSON object with an error field, so the page still gets a reply
        // carrying its id.
        val detail = try {
            HttpFetcher.handleJsonRequest(requestJson, userAgent, config.json.optBoolean("httpProxyPrivate", false))
        } catch (e: Exception) {
            JSONObject().put("error", e.message ?: e.javaClass.simpleName)
        }
        // The reply is dropped if the page has moved to another origin since the request, so one
        // site never receives a response meant for another.
        if (origin == currentOrigin) dispatchEvent("fhta:http", detail.put("id", id))
    }

    /**
     * Uses a fixed neutral palette chosen only by dark mode, not by the config colors.
     */
    fun applyUrlBarColors() {
        val bar = extOverrideBar ?: return
        val dark = isDarkMode()
        val textColor = if (dark) Color.rgb(232, 234, 237) else Color.rgb(32, 33, 36)
        bar.setBackgroundColor(if (dark) Color.rgb(32, 33, 36) else Color.rgb(241, 243, 244))
        urlText?.setTextColor(textColor)
        closeButton?.setTextColor(textColor)
    }

    /**
     * "dark" icons means the light-bar appearance flag, that is dark icons on a light bar; "auto"
     * decides from the bar color's brightness. Android R and later use the insets controller, with
     * the mask limited to the two appearance bits. Older versions edit systemUiVisibility, and
     * navigation bar icons can only be set from O.
     */
    fun applyStatusIcons() {
        val statusDark = when (config.json.optString("statusIcons", "auto")) {
            "dark" -> true
            "light" -> false
            else -> isLightColor(statusBarColor)
        }
        val navDark = when (config.json.optString("navIcons", "auto")) {
            "dark" -> true
            "light" -> false
            else -> isLightColor(navBarColor)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController ?: return
            val appearance = (if (statusDark) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0) or
                (if (navDark) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0)
            controller.setSystemBarsAppearance(appearance,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
            return
        }
        var flags = window.decorView.systemUiVisibility
        flags = if (statusDark) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags = if (navDark) flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            else flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }
        window.decorView.systemUiVisibility = flags
    }

    /**
     * Runs before onCreate, so the config is loaded separately here, and a load failure counts as
     * "light". For "light" or "dark", the night bits of uiMode are replaced and the other bits
     * kept, so the activity's resources follow the chosen theme. Any other value, such as "auto",
     * keeps the system setting.
     */
    override fun attachBaseContext(newBase: Context) {
        val themeMode = runCatching { loadConfig(newBase).theme() }.getOrDefault("light")
        if (themeMode != "light" && themeMode != "dark") {
            super.attachBaseContext(newBase)
        } else {
            val configuration = Configuration(newBase.resources.configuration)
            val rest = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()
            configuration.uiMode = (if (themeMode == "dark") Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO) or rest
            super.attachBaseContext(newBase.createConfigurationContext(configuration))
        }
    }

    fun appLabel(): String = applicationInfo.loadLabel(packageManager).toString()

    /**
     * Dark applies for theme "dark", or for "auto" while the system is in night mode. On Android
     * 13 and later only algorithmic darkening is set, and only when darkenPages allows it. On Q
     * through S the legacy force-dark setting is used, plus a strategy chosen by darkenPages when
     * the feature exists. Below Q nothing changes.
     */
    fun applyForceDark() {
        val settings = webView.settings
        val dark = config.theme() == "dark" || (config.theme() == "auto" && isDarkMode())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.isAlgorithmicDarkeningAllowed = dark && config.json.optBoolean("darkenPages", true)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.forceDark = if (dark) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
            try {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                    val strategy = if (config.json.optBoolean("darkenPages", true)) {
                        WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING
                    } else {
                        WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY
                    }
                    WebSettingsCompat.setForceDarkStrategy(settings, strategy)
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * On Android R and later, all system bars are hidden or shown and come back briefly on swipe.
     * Older versions replace the whole systemUiVisibility value but keep the layout flags, so
     * content still draws behind the bars. That wipes the light-bar flags, so applyStatusIcons
     * runs again. requestApplyInsets makes the insets listener lay out again.
     */
    fun setFullscreen(enabled: Boolean) {
        fullscreen = enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            if (enabled) {
                controller?.hide(WindowInsets.Type.systemBars())
                controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                controller?.show(WindowInsets.Type.systemBars())
            }
        } else {
            window.decorView.systemUiVisibility = if (enabled) {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            applyStatusIcons()
        }
        root.requestApplyInsets()
    }

    /**
     * Unknown names, including the default "auto", leave the orientation unspecified.
     */
    fun setOrientation(name: String) {
        requestedOrientation = when (name) {
            "sensor_landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "sensor" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            "sensor_portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Walks back from the previous history entry, skipping entries without a URL, the error page,
     * data: URLs and the target, with trailing slashes ignored. Example: history [A, B, ERROR] at
     * index 2 with target B skips B, lands on A and calls goBackOrForward(-2). Returns false when
     * nothing suitable remains, and the caller then exits.
     */
    fun goBackTo(targetUrl: String?): Boolean {
        val list = webView.copyBackForwardList()
        val target = targetUrl?.trimEnd('/')
        var index = list.currentIndex - 1
        while (index >= 0) {
            val url = list.getItemAtIndex(index)?.url
            if (url != null && url != ERROR_URL && !url.startsWith("data:") && url.trimEnd('/') != target) break
            index--
        }
        if (index < 0) return false
        showingOfflinePage = false
        webView.goBackOrForward(index - list.currentIndex)
        return true
    }

    /**
     * In dark mode an explicit dark color wins. Failing that, a light color is swapped for the
     * configured dark background or black, while an already dark color is kept. In light mode the
     * light color is always used.
     */
    fun resolveBackground(light: Int, dark: Int?): Int {
        if (isDarkMode()) {
            if (dark != null) return dark
            if (isLightColor(light)) {
                return config.darkBackground() ?: Color.BLACK
            }
        }
        return light
    }

    /**
     * Mixes color over the page background, with alpha as a percentage clamped to 0–100. Example:
     * red (255,0,0) at 50 over white gives (255,127,127), since 0·0.5 + 255·0.5 = 127.5 truncates
     * to 127.
     */
    fun blendWithBackground(color: Int, alpha: Int): Int {
        val ratio = alpha.coerceIn(0, 100) / 100f
        val bg = backgroundColor()
        return Color.rgb(
            (Color.red(bg) * (1 - ratio) + Color.red(color) * ratio).toInt(),
            (Color.green(bg) * (1 - ratio) + Color.green(color) * ratio).toInt(),
            (Color.blue(bg) * (1 - ratio) + Color.blue(color) * ratio).toInt()
        )
    }

    /**
     * No URL yet, the error page, or any internal URL all count as local.
     */
    fun isLocalPage(): Boolean {
        val url = currentUrl
        return url == null || url == ERROR_URL || isInternalUrl(url)
    }

    /**
     * Each bar color comes from config, is switched for dark mode by resolveBackground, then
     * blended over the background by its alpha percentage. With the default of 100 the resolved
     * color is used as is.
     */
    fun updateBarColors() {
        statusBarColor = blendWithBackground(
            resolveBackground(config.color("statusBarColor", Color.WHITE), config.colorOrNull("statusBarColorDark")),
            config.json.optInt("statusBarAlpha", 100))
        navBarColor = blendWithBackground(
            resolveBackground(config.color("navBarColor", Color.WHITE), config.colorOrNull("navBarColorDark")),
            config.json.optInt("navBarAlpha", 100))
    }

    fun extractDeepLink(intent: Intent?): String? {
        if (intent == null) return null
        val data = intent.data ?: return null
        if (intent.action != Intent.ACTION_VIEW) return null
        if (data.scheme != "http" && data.scheme != "https") {
            deepLinkUrl = data.toString()
            val sub = (data.host.orEmpty() + data.path.orEmpty()).trim('/')
            val query = data.encodedQuery?.let { "?$it" } ?: ""
            val fragment = data.encodedFragment?.let { "#$it" } ?: ""
            if (config.json.optString("mode", "local") == "url") {
                val base = config.json.optString("url", "").substringBefore('?').trimEnd('/')
                return if (sub.isEmpty()) base + query + fragment else "$base/$sub$query$fragment"
            }
            return if (sub.isEmpty()) startUrl() + query + fragment else "$ASSET_BASE/$sub$query$fragment"
        }
        if (opensInApp(data)) {
            deepLinkUrl = data.toString()
            return data.toString()
        }
        return null
    }

    /**
     * Safe to call from any thread: the event is delivered on the UI thread through
     * ActionRunnable.
     */
    fun dispatchEvent(name: String, detail: JSONObject) {
        runOnUiThread(ActionRunnable(this, name, detail, 4))
    }

    /**
     * Empty when the platform map knows no extension for the type.
     */
    fun extForMime(mime: String): String = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: ""

    /**
     * The added dot makes mimeTypeFor read the whole input as the extension: "png" becomes ".png"
     * and then "png".
     */
    fun mimeForExt(ext: String): String = mimeTypeFor(".$ext")

    /**
     * The name comes from the caller or is derived from the URL, then sanitized and cut to 120
     * characters. Asset-host URLs exist only through interception, so a ResourceLoader thread
     * copies them instead of DownloadManager.
     */
    fun downloadUrl(url: String, name: String, userAgent: String?, mimeType: String?) {
        val fileName = FileNameUtils.sanitizeFileName(
            if (name.isBlank()) FileNameUtils.getFileName(url, null, mimeType, this::extForMime, this::mimeForExt)
            else name
        ).take(120)
        if (url.startsWith("$ASSET_BASE/")) {
            Thread(ResourceLoader(url, mimeType, this, fileName)).start()
            return
        }
        // Before Q, saving to the public Downloads folder depends on WRITE_EXTERNAL_STORAGE. If
        // that permission is in the set but not granted, it is requested, and the download goes
        // public only if it is granted. Otherwise the current grant decides. From Q on the public
        // folder is always used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), false) { granted ->
                    startDownload(url, fileName, userAgent, mimeType, granted)
                }
                return
            }
            startDownload(url, fileName, userAgent, mimeType,
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return
        }
        startDownload(url, fileName, userAgent, mimeType, true)
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, 3 dp becomes 8 px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Results are matched in this order: registered callbacks, the contact picker, the file
     * chooser (code 42), then the default handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = activityResults.remove(requestCode)
        if (callback != null) {
            callback(resultCode, data)
            return
        }
        if (requestCode == REQ_PICK_CONTACT) {
            pendingContactId?.let { ResultCallback(it, bridge).invoke(resultCode, data) }
            pendingContactId = null
            return
        }
        if (requestCode != 42) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // fileCallback is cleared before answering, so a second result cannot answer the WebView
        // twice. A cancelled chooser still gets its null answer.
        val pending = fileCallback ?: return
        fileCallback = null
        if (resultCode != RESULT_OK) {
            pending.onReceiveValue(null)
            return
        }
        val uris = ArrayList<Uri>()
        // Multiple selections arrive in clipData. The single data URI is added only if it is not
        // already in the list.
        data?.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) {
                clip.getItemAt(i).uri?.let { uris.add(it) }
            }
        }
        data?.data?.let { if (!uris.contains(it)) uris.add(it) }
        // When nothing came back, the camera photo counts only if its file in the shared cache
        // exists and is not empty.
        if (uris.isEmpty()) {
            val photo = cameraUri
            if (photo != null) {
                val file = File(getSharedCacheDir(this), photo.lastPathSegment ?: "")
                if (file.exists() && file.length() > 0L) uris.add(photo)
            }
        }
        pending.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
    }

    /**
     * Without a WebView, the default back behaviour applies.
     */
    override fun onBackPressed() {
        if (webViewMissing) super.onBackPressed() else handleBack()
    }

    /**
     * Only theme "auto" reacts here, because a fixed theme was applied in attachBaseContext and
     * does not follow the system.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (webViewMissing || webViewCrashed || config.theme() != "auto") return
        applyForceDark()
        // Backgrounds change only when a dark background is configured. The WebView keeps its
        // color while a camera preview is shown behind it.
        if (config.darkBackground() != null) {
            val bg = backgroundColor()
            window.setBackgroundDrawable(ColorDrawable(bg))
            content.setBackgroundColor(bg)
            if (!deviceBridge.previewBehind || deviceBridge.cameraPreview == null) {
                webView.setBackgroundColor(bg)
            }
        }
        // Bar colors are recomputed only if the page has not set its own through applyBarColors.
        if (!statusBarOverridden) {
            updateBarColors()
            topBar.setBackgroundColor(statusBarColor)
            bottomBar.setBackgroundColor(navBarColor)
            root.setBackgroundColor(navBarColor)
            applyStatusIcons()
        }
        refreshSpinner.applyTheme(isDarkMode())
        applyUrlBarColors()
        // Tab items keep their text color in their tag, and updateToolbar then reapplies the state
        // for the current page. Drawer labels get dark or white text according to the panel's
        // brightness.
        val nav = chrome
        val tabBar = nav.tabBar
        if (tabBar != null) {
            val background = nav.adjustColor(ShellNavigator.parseColor(nav.config.optString("tabsBackground"), Color.WHITE))
            tabBar.setBackgroundColor(background)
            val textColor = nav.tabTextColor(background)
            for (item in nav.tabEntries) {
                item.second.tag = textColor
            }
            nav.updateToolbar(currentUrl, null, webView.canGoBack())
        }
        val drawerPanel = nav.drawerPanel
        if (drawerPanel != null) {
            val background = nav.adjustColor(ShellNavigator.parseColor(nav.drawer.optString("background"), Color.WHITE))
            drawerPanel.setBackgroundColor(background)
            val labelColor = if (isLightColor(background)) Color.parseColor("#111827") else Color.WHITE
            for (label in nav.drawerLabels) {
                label.setTextColor(labelColor)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Config is loaded first, because almost every later step reads it.
        config = loadConfig(this)
        sensors = SensorBridge(this)
        // Task 0 runs on its own thread while the UI is being built.
        Thread(MainActivityTask(this, 0)).start()
        updateBarColors()
        if (config.json.optBoolean("blockScreenshots", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        if (config.json.optBoolean("keepScreenOn", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        setOrientation(config.json.optString("orientation", "auto"))
        window.setBackgroundDrawable(ColorDrawable(backgroundColor()))

        // Constructing a WebView can throw when the system WebView is unavailable. In that case a
        // plain message with a button (ClickHandler 0) replaces the UI and onCreate stops, leaving
        // the lateinit views unset.
        pendingWebView = runCatching { WebView(this) }.getOrNull()
        if (pendingWebView == null) {
            webViewMissing = true
            val pad = dp(28)
            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            layout.gravity = Gravity.CENTER
            layout.setPadding(pad, pad, pad, pad)
            layout.setBackgroundColor(Color.WHITE)
            val message = TextView(this)
            message.text = "This app needs Android System WebView.\n\nIt is missing, turned off or being updated on this phone. Update or turn it on in Google Play, then open the app again."
            message.textSize = 17f
            message.setTextColor(Color.BLACK)
            message.gravity = Gravity.CENTER
            layout.addView(message)
            val button = Button(this)
            button.text = "Open Google Play"
            button.setOnClickListener(ClickHandler(0, this))
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.topMargin = dp(20)
            layout.addView(button, params)
            setContentView(layout)
            return
        }

        // The root column, top to bottom: status bar filler, optional toolbar, top ad slot,
        // optional URL bar, content taking the remaining height, bottom ad slot, optional tab bar,
        // navigation bar filler. Both fillers start at zero height.
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        topBar = View(this).apply { setBackgroundColor(statusBarColor) }
        bottomBar = View(this).apply { setBackgroundColor(navBarColor) }
        content = FrameLayout(this).apply { setBackgroundColor(backgroundColor()) }
        val view = pendingWebView ?: WebView(this)
        view.setBackgroundColor(backgroundColor())
        webView = view
        pendingWebView = null
        content.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(config.color("progressColor", Color.parseColor("#3B82F6")))
            progressBackgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            visibility = View.GONE
        }
        // A 3 dp progress strip pinned to the top of the content and shifted up by 1 dp.
        content.addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP).apply { topMargin = -dp(1) })

        refreshSpinner = AnimatedView(this).apply {
            applyTheme(isDarkMode())
            visibility = View.GONE
        }
        content.addView(refreshSpinner,
            FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(8) })

        // The navigator gets the nav section, or an empty object, so its later lookups find
        // defaults rather than null.
        chrome = ShellNavigator(this, config.json.optJSONObject("nav") ?: JSONObject())
        root.addView(topBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0))

        val nav = chrome
        val toolbarConfig = nav.toolbarConfig
        var toolbar: LinearLayout? = null
        // Toolbar contents: a drawer button when the drawer is enabled and has items, and a back
        // button kept hidden and handed to the navigator. Then a title that falls back to the app
        // label, and optional home, refresh and share buttons. NavigationAction codes 0–4 select
        // the action.
        if (toolbarConfig.optBoolean("enabled", false)) {
            val background = ShellNavigator.parseColor(toolbarConfig.optString("color"), nav.primaryColor)
            val foreground = ShellNavigator.parseColor(toolbarConfig.optString("textColor"),
                if (isLightColor(background)) Color.parseColor("#111827") else Color.WHITE)
            val bar = LinearLayout(this)
            bar.orientation = LinearLayout.HORIZONTAL
            bar.gravity = Gravity.CENTER_VERTICAL
            bar.setBackgroundColor(background)
            bar.elevation = nav.dp(3).toFloat()
            bar.setPadding(nav.dp(4), 0, nav.dp(4), 0)
            val drawerConfig = nav.drawer
            val hasDrawer = drawerConfig.optBoolean("enabled", false) &&
                (drawerConfig.optJSONArray("items")?.length() ?: 0) > 0
            if (hasDrawer) {
                bar.addView(nav.toolbarButton("\u2630", foreground, NavigationAction(nav, 0)))
            }
            if (toolbarConfig.optBoolean("back", true)) {
                val back = nav.toolbarButton("\u2190", foreground, NavigationAction(nav, 1))
                bar.addView(back)
                back.visibility = View.GONE
                nav.toolbarView = back
            }
            val title = TextView(this)
            val titleText = toolbarConfig.optString("title")
            title.text = if (titleText.isBlank()) appLabel() else titleText
            title.setTextColor(foreground)
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
            title.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            title.maxLines = 1
            title.ellipsize = TextUtils.TruncateAt.END
            title.setPadding(nav.dp(12), 0, nav.dp(8), 0)
            nav.pageTitleView = title
            bar.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (toolbarConfig.optBoolean("home", false)) {
                bar.addView(nav.toolbarButton("\u2302", foreground, NavigationAction(nav, 2)))
            }
            if (toolbarConfig.optBoolean("refresh", true)) {
                bar.addView(nav.toolbarButton("\u27f3", foreground, NavigationAction(nav, 3)))
            }
            if (toolbarConfig.optBoolean("share", false)) {
                bar.addView(nav.toolbarButton("\u2934", foreground, NavigationAction(nav, 4)))
            }
            bar.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nav.dp(56))
            toolbar = bar
        }
        toolbar?.let { root.addView(it) }

        adTop = FrameLayout(this).apply { visibility = View.GONE }
        root.addView(adTop, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The URL bar exists only for in-app external links. It starts hidden and updateUrlBar
        // shows it; the lock view is found later by its "lock" tag.
        val externalLinks = config.json.optString("externalLinks", "browser")
        if (externalLinks == "inapp" && config.json.optBoolean("externalCloseButton", true)) {
            val bar = LinearLayout(this)
            bar.orientation = LinearLayout.HORIZONTAL
            bar.gravity = Gravity.CENTER_VERTICAL
            bar.visibility = View.GONE
            bar.setPadding(dp(16), 0, dp(4), 0)
            val lock = TextView(bar.context).apply {
                text = "\uD83D\uDD12"
                textSize = 12f
                setPadding(0, 0, dp(8), 0)
            }
            val address = TextView(bar.context).apply {
                textSize = 14f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.MIDDLE
            }
            val close = TextView(bar.context).apply {
                text = "\u2715"
                textSize = 20f
                gravity = Gravity.CENTER
                includeFontPadding = false
                contentDescription = "Close"
                isClickable = true
                isFocusable = true
                val outValue = TypedValue()
                if (context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)) {
                    setBackgroundResource(outValue.resourceId)
                }
                setOnClickListener(ClickHandler(1, this@MainActivity))
            }
            bar.addView(lock, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            bar.addView(address, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            bar.addView(close, LinearLayout.LayoutParams(dp(44), dp(44)))
            urlText = address
            closeButton = close
            lock.tag = "lock"
            extOverrideBar = bar
            applyUrlBarColors()
            root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)))
        }
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        adBottom = FrameLayout(this).apply { visibility = View.GONE }
        root.addView(adBottom, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val tabs = nav.tabsConfig
        var tabBar: LinearLayout? = null
        // Tabs appear only with at least two entries, at most five are built, and entries that are
        // not objects are skipped. Each item's tag holds its text color, and its URL and view are
        // recorded in tabEntries.
        if (tabs.length() >= 2) {
            val background = nav.adjustColor(ShellNavigator.parseColor(nav.config.optString("tabsBackground"), Color.WHITE))
            val textColor = nav.tabTextColor(background)
            val bar = LinearLayout(this)
            bar.orientation = LinearLayout.HORIZONTAL
            bar.setBackgroundColor(background)
            bar.elevation = nav.dp(8).toFloat()
            for (index in 0 until minOf(tabs.length(), 5)) {
                val tab = tabs.optJSONObject(index) ?: continue
                val url = tab.optString("url")
                val item = LinearLayout(this)
                item.orientation = LinearLayout.VERTICAL
                item.gravity = Gravity.CENTER
                item.background = ShellNavigator.rippleBackground(false)
                item.isClickable = true
                item.setOnClickListener(ClickHandler(nav, url, 0))
                val icon = TextView(this)
                icon.text = ShellNavigator.iconText(tab.optString("icon"))
                icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                icon.gravity = Gravity.CENTER
                icon.setTextColor(textColor)
                val label = TextView(this)
                label.text = tab.optString("label")
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                label.gravity = Gravity.CENTER
                label.maxLines = 1
                label.setTextColor(textColor)
                item.addView(icon)
                item.addView(label)
                item.tag = textColor
                bar.addView(item, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
                nav.tabEntries.add(Pair(url, item))
            }
            bar.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nav.dp(60))
            nav.tabBar = bar
            tabBar = bar
        }
        tabBar?.let { root.addView(it) }
        root.addView(bottomBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0))
        setContentView(root)

        // The drawer is an overlay on the decor view, above the whole layout: a dimmed scrim that
        // closes it on tap, and a panel of at most 300 dp or 82 % of the screen width. At 1080 px
        // wide and density 3 the width is min(900, 885) = 885 px.
        val decor = window.decorView as ViewGroup
        val primary = nav.primaryColor
        val drawerConfig = nav.drawer
        val hasDrawer = drawerConfig.optBoolean("enabled", false) &&
            (drawerConfig.optJSONArray("items")?.length() ?: 0) > 0
        if (hasDrawer) {
            val overlay = FrameLayout(this)
            overlay.setBackgroundColor(Color.argb(110, 0, 0, 0))
            overlay.visibility = View.GONE
            overlay.isClickable = true
            overlay.setOnClickListener(ClickHandler(2, nav))
            val panelColor = nav.adjustColor(ShellNavigator.parseColor(drawerConfig.optString("background"), Color.WHITE))
            val labelColor = if (isLightColor(panelColor)) Color.parseColor("#111827") else Color.WHITE
            val panel = LinearLayout(this)
            panel.orientation = LinearLayout.VERTICAL
            panel.setBackgroundColor(panelColor)
            panel.elevation = nav.dp(16).toFloat()
            panel.isClickable = true
            val header = LinearLayout(this)
            header.orientation = LinearLayout.VERTICAL
            header.setBackgroundColor(ShellNavigator.parseColor(drawerConfig.optString("headerColor"), primary))
            header.setPadding(nav.dp(20), nav.dp(48), nav.dp(20), nav.dp(20))
            // -1 is opaque white as a color int.
            val headerText = if (isLightColor(ShellNavigator.parseColor(drawerConfig.optString("headerColor"), primary))) {
                Color.parseColor("#111827")
            } else {
                -1
            }
            val title = TextView(this)
            val titleText = drawerConfig.optString("title")
            title.text = if (titleText.isBlank()) appLabel() else titleText
            title.setTextColor(headerText)
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            title.typeface = Typeface.DEFAULT_BOLD
            header.addView(title)
            val subtitleText = drawerConfig.optString("subtitle").takeIf { !it.isBlank() }
            if (subtitleText != null) {
                val subtitle = TextView(this)
                subtitle.text = subtitleText
                subtitle.setTextColor(headerText)
                subtitle.alpha = 0.85f
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                header.addView(subtitle)
            }
            panel.addView(header)
            val list = LinearLayout(this)
            list.orientation = LinearLayout.VERTICAL
            list.setPadding(0, nav.dp(8), 0, nav.dp(8))
            val items = drawerConfig.optJSONArray("items") ?: JSONArray()
            for (index in 0 until items.length()) {
                val entry = items.optJSONObject(index) ?: continue
                val row = LinearLayout(this)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                row.setPadding(nav.dp(20), nav.dp(14), nav.dp(20), nav.dp(14))
                row.background = ShellNavigator.rippleBackground(false)
                row.isClickable = true
                row.setOnClickListener(ClickHandler(nav, entry, 1))
                val icon = TextView(this)
                icon.text = ShellNavigator.iconText(entry.optString("icon"))
                icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                icon.minWidth = nav.dp(36)
                row.addView(icon)
                val label = TextView(this)
                label.text = entry.optString("label")
                label.setTextColor(labelColor)
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                nav.drawerLabels.add(label)
                row.addView(label)
                list.addView(row)
            }
            val scroll = ScrollView(this)
            scroll.addView(list)
            panel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            val width = minOf(nav.dp(300), (resources.displayMetrics.widthPixels * 0.82).toInt())
            overlay.addView(panel, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START))
            decor.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            nav.scrimView = overlay
            nav.drawerPanel = panel
        }

        // Content draws edge to edge, and insets are delivered to the WindowInsetsListener set on
        // root below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // With cutout on, content extends into short-edge display cutouts; with it off, content is
        // kept out of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = if (config.json.optBoolean("cutout", true)) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            }
            window.attributes = attributes
        }
        // Turns off the system contrast scrims, so the bar fillers' own colors show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        root.setOnApplyWindowInsetsListener(WindowInsetsListener(this))
        applyStatusIcons()

        val settings = webView.settings
        settings.javaScriptEnabled = config.webSettings().optBoolean("javaScript", true)
        settings.domStorageEnabled = config.webSettings().optBoolean("domStorage", true)
        settings.databaseEnabled = true
        settings.mediaPlaybackRequiresUserGesture = !config.webSettings().optBoolean("autoplay", true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true)
        settings.loadWithOverviewMode = config.webSettings().optBoolean("overviewMode", true)
        settings.useWideViewPort = config.webSettings().optBoolean("wideViewport", true)
        settings.allowFileAccess = false
        settings.allowContentAccess = true
        settings.setGeolocationEnabled(config.webSettings().optBoolean("geolocation", true))
        settings.mixedContentMode = when (config.webSettings().optString("mixedContent", "compat")) {
            "always" -> WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            "never" -> WebSettings.MIXED_CONTENT_NEVER_ALLOW
            else -> WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        settings.textZoom = config.json.optInt("textZoom", 100)
        settings.setSupportZoom(config.json.optBoolean("zoom", false))
        settings.builtInZoomControls = config.json.optBoolean("zoom", false)
        settings.displayZoomControls = false
        settings.cacheMode = when (config.json.optString("cache", "default")) {
            "cache_first" -> WebSettings.LOAD_CACHE_ELSE_NETWORK
            "no_cache" -> WebSettings.LOAD_NO_CACHE
            "cache_only" -> WebSettings.LOAD_CACHE_ONLY
            else -> WebSettings.LOAD_DEFAULT
        }
        // A custom user agent, after cleanUserAgent, replaces the default; only when there is none
        // does desktopMode rewrite it. A suffix, if any, is appended in both cases.
        val customUa = config.json.optString("userAgent", "")
        if (!cleanUserAgent(customUa).isBlank()) {
            settings.userAgentString = cleanUserAgent(config.json.optString("userAgent", ""))
        } else if (config.json.optBoolean("desktopMode", false)) {
            // Ask for the desktop page: drop the WebView/Mobile markers and claim a desktop Linux platform.
            val stripped = settings.userAgentString.replace("; wv", "").replace(" Mobile", "")
            settings.userAgentString = Regex("\\(Linux; Android [^)]*\\)").replace(stripped, "(X11; Linux x86_64)")
        }
        val uaSuffix = config.json.optString("userAgentSuffix", "")
        if (!cleanUserAgent(uaSuffix).isBlank()) {
            settings.userAgentString = settings.userAgentString + " " +
                cleanUserAgent(config.json.optString("userAgentSuffix", ""))
        }
        // Stored for performHttpRequest and downloads, which may run off the main thread.
        userAgent = settings.userAgentString

        applyForceDark()

        if (config.json.optBoolean("hideScrollbars", false)) {
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
        }

        // Cookies are always accepted; third-party cookies follow config and default to on.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, config.json.optBoolean("thirdPartyCookies", true))

        bridge = WebBridge(this)
        deviceBridge = DeviceBridge(this)
        adController = ModuleStub()
        billing = ModuleStub()

        // The bridges are exposed to pages as AndroidApp and AndroidAppExt only when the bridge is
        // enabled.
        if (config.bridgeEnabled()) {
            webView.addJavascriptInterface(bridge, "AndroidApp")
            webView.addJavascriptInterface(deviceBridge, "AndroidAppExt")
        }
        // Each page script is registered to run at document start for every origin ("*"). A
        // missing feature or a thrown error just leaves its flag false.
        bridgeScriptAdded = if (config.bridgeEnabled()) {
            runCatching {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    WebViewCompat.addDocumentStartJavaScript(webView, bridgeScript.value, setOf("*"))
                    true
                } else {
                    false
                }
            }.getOrDefault(false)
        } else {
            false
        }
        val refreshScript = dynamicScript.value
        refreshScriptAdded = if (refreshScript != null) {
            runCatching {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    WebViewCompat.addDocumentStartJavaScript(webView, refreshScript, setOf("*"))
                    true
                } else {
                    false
                }
            }.getOrDefault(false)
        } else {
            false
        }
        val themeScript = startScript.value
        themeScriptAdded = if (themeScript != null) {
            runCatching {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    WebViewCompat.addDocumentStartJavaScript(webView, themeScript, setOf("*"))
                    true
                } else {
                    false
                }
            }.getOrDefault(false)
        } else {
            false
        }

        // Long presses are consumed and haptics turned off, so no context menu or selection
        // starts.
        if (config.json.optBoolean("disableLongPress", false)) {
            webView.isLongClickable = false
            webView.setOnLongClickListener { true }
            webView.isHapticFeedbackEnabled = false
        }

        // The WebView clients, download listener and service worker client are all bound to this
        // activity.
        webView.webViewClient = ShellWebViewClient(this, 1)
        chromeClient = MainChromeClient(this)
        webView.webChromeClient = chromeClient
        webView.setDownloadListener(DownloadHandler(this))
        ServiceWorkerController.getInstance().setServiceWorkerClient(InterceptingWorkerClient(this))

        // Mutable holders shared by the pull-to-refresh listener across touch events, with a
        // threshold of 110 dp passed to it.
        val startX = Ref.FloatRef()
        val startY = Ref.FloatRef()
        val pulling = Ref.BooleanRef()
        val threshold = dp(110)
        webView.setOnTouchListener(PullToRefreshTouchListener(startX, startY, pulling, this, threshold))

        // hideStatusBar only applies when not in fullscreen, since fullscreen already hides every
        // bar.
        setFullscreen(config.json.optBoolean("fullscreen", false))

        if (config.json.optBoolean("hideStatusBar", false) && !config.json.optBoolean("fullscreen", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val controller = window.insetsController
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars())
                    controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }

        // The splash is added after the drawer overlay, so it covers the drawer too.
        if (config.splash().optBoolean("enabled", true)) {
            showSplash()
        }

        // On Android 13 and later, back gestures also arrive through this dispatcher callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                BackInvokedListener(this))
        }

        // Task 3 runs on a low-priority background thread. Task 1 is posted to the decor view and
        // runs on the main thread after onCreate returns.
        val thread = Thread(MainActivityTask(this, 3))
        thread.priority = Thread.MIN_PRIORITY
        thread.start()
        window.decorView.post(MainActivityTask(this, 1))

        // Chooses the first page. Once restartCount has reached 2, the error page shows
        // lastFailedUrl (or the start URL) and both counters reset. Otherwise a saved URL other
        // than the error page is reloaded. Failing that, the deep link or start URL loads, unless
        // it is remote and the device is offline, which shows the offline page at once.
        failedUrl = savedInstanceState?.getString("fhta_failedUrl")
        if (restartCount >= 2) {
            val url = lastFailedUrl ?: startUrl()
            restartCount = 0
            lastFailedUrl = null
            if (config.json.optBoolean("offlinePage", true)) {
                showErrorPage(url, "The page stopped responding", ErrorKind.SERVER)
            } else {
                webView.loadUrl(startUrl())
            }
        } else {
            val restoredUrl = savedInstanceState?.getString("fhta_url")
                ?.takeIf { !it.isBlank() && it != ERROR_URL }
            if (restoredUrl != null) {
                webView.loadUrl(restoredUrl)
            } else {
                val target = extractDeepLink(intent) ?: startUrl()
                if (config.json.optBoolean("offlinePage", true) && !target.startsWith(ASSET_BASE) && !isNetworkAvailable()) {
                    showErrorPage(target, "net::ERR_INTERNET_DISCONNECTED", ErrorKind.OFFLINE)
                } else {
                    webView.loadUrl(target)
                }
            }
        }
    }

    /**
     * Pending callbacks are removed first, so nothing posted earlier runs against a destroyed
     * activity. The WebView is detached from its parent before destroy, and it is left alone when
     * webViewCrashed is set.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        timeoutHandler.removeCallbacksAndMessages(null)
        splash?.removeCallbacks(splashDismisser)
        if (!webViewMissing) {
            try {
                val host = bridge
                host.tts?.shutdown()
                host.tts = null
            } catch (_: Throwable) {
            }
            try {
                deviceBridge.release()
            } catch (_: Throwable) {
            }
            if (!webViewCrashed) {
                (webView.parent as? ViewGroup)?.removeView(webView)
                try {
                    webView.destroy()
                } catch (_: Throwable) {
                }
            }
        }
        super.onDestroy()
    }

    /**
     * A deep link arriving while the app runs is announced to the page with the raw link, then
     * loaded.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!webViewMissing && !webViewCrashed) {
            val url = extractDeepLink(intent)
            if (url != null) {
                dispatchEvent("fhta:deeplink", JSONObject().put("url", deepLinkUrl))
                webView.loadUrl(url)
            }
        }
    }

    /**
     * The page hears fhta:pause first. Sensors are then unregistered, and cookies are flushed to
     * persistent storage.
     */
    override fun onPause() {
        resumed = false
        if (webViewMissing) {
            super.onPause()
            return
        }
        dispatchEvent("fhta:pause", JSONObject())
        val sensorBridge = sensors
        sensorBridge.sensorManager.unregisterListener(sensorBridge)
        if (!webViewCrashed) {
            webView.onPause()
        }
        try {
            CookieManager.getInstance().flush()
        } catch (_: Throwable) {
        }
        super.onPause()
    }

    /**
     * Unknown request codes are ignored, and the asked set is saved as a copy. With anyGranted one
     * grant is enough. Otherwise all must be granted, and an empty result counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callback = permissionCallbacks.remove(requestCode) ?: return
        val anyGranted = permissionRequestFlags.remove(requestCode) ?: false
        try {
            getSharedPreferences("fhta_perm", MODE_PRIVATE).edit()
                .putStringSet("asked", HashSet(askedPermissions)).apply()
        } catch (_: Throwable) {
        }
        if (anyGranted) {
            callback(grantResults.any { it == PackageManager.PERMISSION_GRANTED })
        } else {
            callback(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        }
    }

    /**
     * A pending recreate takes priority over resuming. Listeners are registered once per distinct
     * sensor, since activeSensors can map several keys to the same sensor.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        if (webViewMissing) return
        if (recreatePending) {
            recreatePending = false
            recreate()
            return
        }
        if (!webViewCrashed) {
            webView.onResume()
        }
        val sensorBridge = sensors
        for (sensor in sensorBridge.activeSensors.values.toSet()) {
            sensorBridge.sensorManager.registerListener(sensorBridge, sensor, SensorManager.SENSOR_DELAY_GAME)
        }
        if (sensorBridge.compassActive) {
            sensorBridge.setCompassActive(true)
        }
        dispatchEvent("fhta:resume", JSONObject())
    }

    /**
     * On the offline page the failed URL is saved, so recreation retries it. URLs of 8000
     * characters or more are not saved. failedUrl is also stored on its own and read back in
     * onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (webViewMissing) return
        val shownUrl = if (showingOfflinePage) failedUrl else currentUrl
        val safeUrl = shownUrl?.takeIf { it.length < 8000 }
        if (safeUrl != null) outState.putString("fhta_url", safeUrl)
        outState.putString("fhta_failedUrl", failedUrl)
    }

    /**
     * Resumes a camera preview that onStop closed, when the camera permission is in the set and
     * granted. Restarts a location watch whose listener is gone, and registers the network
     * callback, keeping it only if registration succeeds.
     */
    override fun onStart() {
        super.onStart()
        if (webViewMissing) return
        if (this::deviceBridge.isInitialized) {
            val device = deviceBridge
            val host = device.activity
            if (device.resumePreview && host.hasPermission(Manifest.permission.CAMERA) &&
                host.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            ) {
                device.resumePreview = false
                device.startPreview("resume", device.previewOptions)
            }
            val watch = device.locationWatch
            if (watch != null && device.locationListener == null) {
                device.runOnUi(LocationUpdateTask(device, watch.callbackId, watch.interval, watch.distance, true, 0))
            }
        }
        if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = NetworkStateCallback(this, manager)
            try {
                manager.registerDefaultNetworkCallback(callback)
                networkCallback = callback
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Mirrors onStart. Open captures, requests and sheets end with "interrupted", and a running
     * preview is released with willResume so onStart restarts it. Recording stops, a location
     * watch is paused with a status update, and the network callback is unregistered.
     */
    override fun onStop() {
        if (this::deviceBridge.isInitialized) {
            val device = deviceBridge
            device.capture().abort("interrupted")
            if (device.pendingRequest().callback != null) {
                device.pendingRequest().respond(JSONObject().put("ok", false).put("error", "interrupted"))
            }
            device.activeSheet?.cancel()
            if (device.cameraPreview != null) {
                device.resumePreview = true
                device.releaseCamera(true)
                device.activity.dispatchEvent("fhta:cameraPreview", JSONObject().put("ok", false)
                    .put("error", "interrupted").put("closed", true).put("willResume", true))
            }
            device.recordingPath?.let { device.stopRecording(it) }
            val watch = device.locationWatch
            if (watch != null) {
                device.stopLocationListener(true)
                device.dispatchResult("locationUpdate", watch.callbackId, JSONObject().put("ok", true).put("status", "paused"))
            }
        }
        networkCallback?.let { callback ->
            try {
                (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback)
            } catch (_: Throwable) {
            }
        }
        networkCallback = null
        super.onStop()
    }

    /**
     * The request carries the user agent and the WebView cookies for the URL, so the server sees
     * the same session. publicDir picks the public Downloads folder, else the app's own external
     * files folder. Any failure hands the URL to openExternal.
     */
    fun startDownload(url: String, name: String, userAgent: String?, mimeType: String?, publicDir: Boolean) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(FileNameUtils.getMimeType(name, mimeType, this::mimeForExt))
                .addRequestHeader("User-Agent", userAgent ?: webView.settings.userAgentString)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            if (publicDir) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name)
            }
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(this, ErrorMessages.text(ErrorScreen.DOWNLOADING) + " " + name + "\u2026", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            openExternal(url)
        }
    }

    /**
     * The first press shows a hint, and a second press within 2 seconds finishes the activity.
     * Presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms show the hint again. With
     * confirmExit off, the first press exits.
     */
    fun exitOnBack() {
        if (config.json.optBoolean("confirmExit", true) && System.currentTimeMillis() - lastBackPress > 2000L) {
            lastBackPress = System.currentTimeMillis()
            Toast.makeText(this, ErrorMessages.text(ErrorScreen.PRESS_BACK), Toast.LENGTH_SHORT).show()
            return
        }
        finish()
    }

    /**
     * In url mode the configured URL is returned as is, query included, even when it is empty.
     * Otherwise the start page on the asset host is returned.
     */
    fun startUrl(): String {
        if (config.json.optString("mode", "local") == "url") {
            return config.json.optString("url", "")
        }
        return "$ASSET_BASE/" + config.startPage()
    }

    /**
     * The dark background is used only in night mode and only if one is configured.
     */
    fun backgroundColor(): Int {
        val dark = config.darkBackground()
        if (dark != null && isDarkMode()) return dark
        return config.color("backgroundColor", Color.WHITE)
    }

    /**
     * Back closes the topmost item first: a pending device request, an open sheet, a foreground
     * camera preview, a custom view or the open drawer. Next, delegated back goes to the page. On
     * the offline page, back goes to history before the failed URL. Otherwise it uses WebView
     * history when historyBack is on, and exits when there is none.
     */
    fun handleBack() {
        val device = deviceBridge
        if (device.pendingRequest().callback != null) {
            device.pendingRequest().respond(JSONObject().put("ok", false).put("error", "cancelled"))
            return
        }
        val sheet = device.activeSheet
        if (sheet != null) {
            sheet.cancel()
            return
        }
        if (device.cameraPreview != null && !device.previewBehind) {
            device.releaseCamera(false)
            device.resumePreview = false
            device.activity.dispatchEvent("fhta:cameraPreview",
                JSONObject().put("ok", false).put("error", "closed_by_back").put("closed", true))
            return
        }
        if (customView != null) {
            chromeClient.onHideCustomView()
            return
        }
        val overlay = chrome.scrimView
        if (overlay != null && overlay.visibility == View.VISIBLE) {
            chrome.hideDrawer()
            return
        }
        if (backDelegated) {
            dispatchEvent("fhta:back", JSONObject())
            return
        }
        if (showingOfflinePage) {
            if (!goBackTo(failedUrl)) exitOnBack()
            return
        }
        if (!config.json.optBoolean("historyBack", true) || !webView.canGoBack()) {
            exitOnBack()
            return
        }
        if (!goBackTo(null)) exitOnBack()
    }

    /**
     * blob: URLs exist only inside the page. So a script fetches the blob, reads it as a data URL
     * and hands it to AndroidApp.saveBase64File, with JSONObject.quote turning the URL, name and
     * type into JavaScript string literals. Without the bridge that call cannot work, so a toast
     * explains instead.
     */
    fun handleDownload(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        val name = FileNameUtils.getFileName(url, contentDisposition, mimeType, this::extForMime, this::mimeForExt)
        if (url.startsWith("blob:")) {
            val script = "(async function(){try{const r=await fetch(" + JSONObject.quote(url) +
                ");const b=await r.blob();\nconst fr=new FileReader();fr.onload=function(){AndroidApp.saveBase64File(" +
                JSONObject.quote(name) + ", b.type||" + JSONObject.quote(mimeType ?: "") +
                ", fr.result)};fr.readAsDataURL(b);}catch(e){AndroidApp.toast('Download failed: '+e)}})();"
            if (config.bridgeEnabled()) {
                webView.evaluateJavascript(script, null)
                return
            }
            Toast.makeText(this, "Enable the JavaScript bridge to save generated files", Toast.LENGTH_LONG).show()
            return
        }
        // For data: URLs the type comes from the header and the file extension is corrected.
        // "data:image/png;base64,..." with the name "file.bin" saves as "file.png". An empty type
        // becomes application/octet-stream.
        if (url.startsWith("data:")) {
            var type = url.substringAfter("data:", url).substringBefore(';').substringBefore(',')
            if (type.isBlank()) type = "application/octet-stream"
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
            val fileName = if (ext != null && !name.endsWith(".$ext")) name.substringBeforeLast('.') + "." + ext else name
            Thread(ResourceLoader(url, this, fileName, type)).start()
            return
        }
        downloadUrl(url, name, userAgent, mimeType)
    }

    /**
     * Checks membership in the precomputed permission set, not a runtime grant; callers use
     * checkSelfPermission separately for that.
     */
    fun hasPermission(permission: String): Boolean = manifestPermissions.contains(permission)

    /**
     * Thin entry points for navigator and bridge code; each one delegates to a numbered task or
     * bridge command.
     */
    fun reloadPage() = MainActivityTask(this, 5).run()
    fun goHome() { BridgeCommand(bridge, 8).invoke() }
    fun rateApp() { BridgeCommand(bridge, 4).invoke() }
    fun openAppSettings() { BridgeCommand(bridge, 9).invoke() }
    fun clearAppCache() { BridgeCommand(bridge, 7).invoke() }
    fun printWebContents() { BridgeCommand(bridge, 10).invoke() }
    /**
     * Passes the bytes to MultiStepCallback kind 2 and invokes it with true.
     */
    fun saveToDownloads(name: String, mimeType: String, bytes: ByteArray) { MultiStepCallback(bridge, name, mimeType, bytes, 2).invoke(true) }
    /**
     * The error message, when there is one, is appended after a colon.
     */
    fun showDownloadError(error: Throwable) {
        Toast.makeText(this, ErrorMessages.text(ErrorScreen.SAVE_FAILED) + (error.message?.let { ": $it" } ?: ""), Toast.LENGTH_LONG).show()
    }

    /**
     * Either location permission in the set is enough.
     */
    fun hasLocationPermission(): Boolean =
        hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
}
