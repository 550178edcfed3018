package app.bridge;

import static com.garvora.shell.Host.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;
import com.garvora.shell.Host;
import com.garvora.shell.MainActivity;
import com.garvora.shell.ShellRunner;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The web view clients on a bundled site: links, errors, downloads, uploads, prompts, popups, the http:// proxy. */
@RunWith(ShellRunner.class)
@ShellRunner.AppConfig("src/test/resources/configs/clients-proxy.json")
public class WebClientsTest {
    /**
     * Pages under this origin count as the app's own; the proxy route and the permission checks
     * use it.
     */
    private static final String LOCAL = "https://appassets.androidplatform.net/";

    @Test
    public void linksToTheSiteStayAndOthersLeave() {
        Host host = Host.started();
        has(host.run("load " + LOCAL + "about.html"), "page: " + LOCAL + "about.html");
        has(host.run("load https://example.com/a"), "activity started: android.intent.action.VIEW https://example.com/a");
        // A myscheme: link is mapped onto the bundled site, so docs.html loads locally.
        has(host.run("load myscheme://docs.html"), "loaded: " + LOCAL + "docs.html");
        // apps registers handlers for these schemes, so fallback links and store links can open.
        host.run("apps https,market");
        String fallback = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fget;end";
        has(host.run("load " + fallback), "VIEW https://example.org/get");
        // Without a fallback but with a package, the store details page for that package opens.
        has(host.run("load intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"), "VIEW market://details?id=com.example.scan");
        // With neither, nothing can open the link and only a toast is shown.
        has(host.run("load intent://scan/#Intent;scheme=zxing;end"), "toast: No app can open this link");
    }

    @Test
    public void offlinePageInTheAppsLanguageReloadsWhenTheNetworkReturns() {
        Host host = Host.started();
        Locale before = Locale.getDefault();
        try {
            // The default locale is set to Spanish so the error page text comes out in that
            // language; it is restored in finally so later tests keep their locale.
            Locale.setDefault(new Locale("es"));
            host.run("network off");
            host.run("stall " + LOCAL + "docs.html");
            String out = host.run("fail -2 net::ERR_INTERNET_DISCONNECTED");
            has(out, "__fhta/error: &#128268; Sin conexión", "history.back()) Reintentar");
            // A reload while offline only shows the same offline toast.
            has(host.run("AndroidApp.reload()"), "toast: Sin conexión");
        } finally {
            Locale.setDefault(before);
        }
        host.run("network on");
        // Once the network returns, the stalled page is reloaded without a further call, within
        // the 700 ms waited here.
        has(host.run("wait 700"), "loaded: " + LOCAL + "docs.html");
    }

    @Test
    public void rendererCrashRecreatesThenShowsTheErrorPage() {
        // restartCount is static, so it is reset before the test to start from a known value.
        MainActivity.restartCount = 0;
        Host host = Host.started();
        host.run("load " + LOCAL + "about.html");
        MainActivity first = host.activity;
        // The first renderer crash recreates the activity and reloads the current page; a second
        // crash shows the error page instead and leaves restartCount at 0.
        has(host.run("crash"), "loaded: " + LOCAL + "about.html");
        assertFalse(host.activity == first);
        has(host.run("crash"), "The page stopped responding");
        assertEquals(0, MainActivity.restartCount);
    }

    @Test
    public void downloadsGoToTheDownloadManagerWithCookiesAndUserAgent() {
        Host host = Host.started();
        host.run("cookie https://files.test sid=42");
        // The download carries a cookie for its host and a Content-Disposition header; the file
        // name comes from that header.
        String out = host.run("download https://files.test/get?id=7 application/pdf attachment; filename=\"report.pdf\"");
        // The cookie and user agent are copied into the queued request, and the toast names the
        // file.
        has(out, "toast: Downloading report.pdf…", "download queued: https://files.test/get?id=7 title=report.pdf type=application/pdf User-Agent=",
                "Cookie=sid=42");
    }

    @Test
    public void dataBundledAndBlobDownloadsAreSaved() {
        Host host = Host.started();
        // A data: URL is decoded and saved on the device, and runUntil waits for the resulting
        // toast.
        has(host.runUntil("load data:text/csv;base64,YSxiCjEsMgo=", "toast: "), "toast: Saved: ");
        has(host.runUntil("download " + LOCAL + "media/guide.txt text/plain", "toast: "), "toast: Saved: ", "guide.txt");
        // A missing bundled asset cannot be saved and the toast names the file.
        has(host.runUntil("download " + LOCAL + "media/none.txt text/plain", "toast: "), "Could not save none.txt");
        // A blob: download is handed back to the page as a saveBase64File call, named download.txt
        // since no name was given.
        has(host.run("download blob:" + LOCAL + "5c1e text/plain"), "AndroidApp.saveBase64File(\"download.txt\"");
        // saveBase64File also accepts a full data: URL in place of bare base64.
        String out = host.runUntil("AndroidApp.saveBase64File(\"notes.txt\", \"text/plain\", \"data:text/plain;base64,SGVsbG8=\")", "fhta:saved");
        has(out, "\"name\":\"notes.txt\",\"ok\":true");
    }

    @Test
    public void fileChooserGetsPickedFilesOrTheCameraPhotoAndNothingOnCancel() {
        Host host = Host.started();
        host.run("deny"); // launchPermissions: Android takes one request at a time
        host.run("apps camera");
        // With a camera app present the chooser first asks for the CAMERA permission.
        has(host.run("choose image/*,.pdf multiple"), "REQUEST_PERMISSIONS_NAMES=[android.permission.CAMERA]");
        String out = host.run("grant");
        // After grant the chooser offers an image capture into a fresh capture_ .jpg file through
        // the file provider, alongside the accepted types and multiple selection.
        has(out, "INITIAL_INTENTS=[[android.media.action.IMAGE_CAPTURE output=content://com.garvora.shell.fhta.files/capture_",
                "MIME_TYPES=[image/*, application/pdf] android.intent.extra.ALLOW_MULTIPLE=true");
        // The photo URI is cut from the log between "output=" and the end of ".jpg", since its
        // name varies.
        String photo = out.substring(out.indexOf("output=") + 7, out.indexOf(".jpg", out.indexOf("output=")) + 4);
        // Taking the photo hands the page exactly that one file.
        has(host.run("chooser-camera"), "page gets files: [" + photo + "]");
        host.run("choose .pdf");
        // Cancelling hands the page no files.
        has(host.run("result cancel"), "page gets files: none");
    }

    @Test
    public void webPermissionsAreAskedForTheAppsOwnPagesOnly() {
        Host host = Host.started();
        host.run("grant"); // launchPermissions: CAMERA, ACCESS_FINE_LOCATION
        has(host.run("webpermission geolocation " + LOCAL), "geolocation for " + LOCAL + ": allowed");
        // Geolocation is allowed for the local origin but refused for any other.
        has(host.run("webpermission geolocation https://evil.test/"), "refused");
        has(host.run("webpermission camera https://evil.test/"), "web permission refused");
        // The local page gets its web resources at once, since the camera permission was granted
        // above.
        has(host.run("webpermission camera,media " + LOCAL), "granted: [android.webkit.resource.VIDEO_CAPTURE, android.webkit.resource.PROTECTED_MEDIA_ID]");
        // The microphone still needs RECORD_AUDIO, so Android is asked, and denying it refuses the
        // page.
        has(host.run("webpermission microphone " + LOCAL), "REQUEST_PERMISSIONS_NAMES=[android.permission.RECORD_AUDIO]");
        has(host.run("deny"), "web permission refused");
    }

    @Test
    public void launchPermissionsAreAskedOnceAndReported() {
        Host host = Host.start();
        has(host.output(), "REQUEST_PERMISSIONS_NAMES=[android.permission.CAMERA, android.permission.ACCESS_FINE_LOCATION]");
        has(host.run("deny"), "fhta:launchPermissions");
        // After the first start's request has been answered, a new host does not ask again.
        assertFalse(Host.start().output().contains("REQUEST_PERMISSIONS"));
    }

    @Test
    public void fullscreenVideoJsDialogsAndPopups() {
        Host host = Host.started();
        host.run("video");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of fullscreen video views, which must be exactly one.
        assertEquals(1, host.run("screen").split("fullscreen video", -1).length - 1);
        has(host.run("back"), "fullscreen video closed");
        host.run("jsdialog confirm Delete it?");
        has(host.run("click Cancel"), "page's confirm gets: cancelled");
        // The prompt's message and its default answer are separated by "|", and OK answers the
        // page with that default.
        has(host.run("jsdialog prompt Name?|Ann"), "message=Name? button=OK button=Cancel");
        has(host.run("click OK"), "page's prompt gets: \"Ann\"");
        // A popup for a local page loads in the same view; one for another site goes out to
        // another app.
        has(host.run("popup " + LOCAL + "about.html"), "loaded: " + LOCAL + "about.html");
        has(host.run("popup https://example.com/out"), "activity started: android.intent.action.VIEW https://example.com/out");
    }

    @Test
    public void httpProxyFetchesForLocalPagesAndRewritesPlaylistsAndPages() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Paths ending in .m3u8 get a playlist with one relative and one absolute segment;
            // every other path gets JSON.
            boolean list = ex.getRequestURI().getPath().endsWith(".m3u8");
            byte[] body = (list ? "#EXTM3U\nseg1.ts\nhttp://cdn.test/seg2.ts" : "{\"ok\":1}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", list ? "application/vnd.apple.mpegurl" : "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Host host = Host.started();
            // The target URL is percent-encoded so it fits in the proxy's u parameter.
            String base = "http%3A%2F%2F127.0.0.1%3A" + server.getAddress().getPort() + "%2F";
            String out = host.run("fetch " + LOCAL + "__fhta_proxy?u=" + base + "data.json");
            // The proxied response keeps its status and type and gains CORS headers.
            has(out, "200 OK application/json {Access-Control-Allow-Headers=*", ": {\"ok\":1}");
            // A preflight OPTIONS request is answered with 204.
            has(host.run("fetch OPTIONS " + LOCAL + "__fhta_proxy?u=" + base + "data.json"), "204 No Content");
            out = host.run("fetch " + LOCAL + "__fhta_proxy?u=" + base + "list.m3u8");
            // Playlist lines are rewritten through the proxy: the relative seg1.ts is resolved
            // against the playlist's address and the absolute URL is encoded whole.
            has(out, "#EXTM3U /__fhta_proxy?u=" + base + "seg1.ts /__fhta_proxy?u=http%3A%2F%2Fcdn.test%2Fseg2.ts");
            // Targets that are not http are refused with 400.
            has(host.run("fetch " + LOCAL + "__fhta_proxy?u=ftp%3A%2F%2Fx"), "400 Bad Request");
            // interceptRequest is called directly to read the bundled player page after rewriting.
            out = new String(host.activity.interceptRequest(Uri.parse(LOCAL + "media/player.html")).getData().readAllBytes(), StandardCharsets.UTF_8);
            // The stylesheet and media sources are routed through the proxy with their whole query
            // encoded, while plain anchor links are left unchanged.
            has(out, "<link rel=\"stylesheet\" href=\"/__fhta_proxy?u=http%3A%2F%2Fcdn.example.test%2Fplayer.css\">",
                    "src=\"/__fhta_proxy?u=http%3A%2F%2Fmedia.example.test%2Fclip.m3u8%3Fa%3D1%26b%3D2\"", "<a href=\"http://example.test/page\">");
        } finally {
            // The server is stopped in finally so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
