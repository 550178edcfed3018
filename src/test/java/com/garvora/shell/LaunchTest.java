/*
 * Starts the app through ShellRunner with the launch config, drives it with text commands on Host
 * and asserts on the text it prints. Each test begins with its own Host.start. served pulls one
 * response line out of a load command's output, and the lookup test uses it to pin down how paths
 * under the asset base map to bundled files.
 */
package com.garvora.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Launch, the bundled site, theme and system bars, deep links. */
@RunWith(ShellRunner.class)
@ShellRunner.AppConfig("src/test/resources/configs/launch.json")
public class LaunchTest {
    private static final String BASE = "https://appassets.androidplatform.net/";

    /** What the app served for a navigation to BASE + path: "STATUS MIME: body…". */
    private static String served(Host host, String path) {
        String out = host.run("load " + BASE + path);
        // The response follows the page marker, then a newline and two spaces; together with the
        // six characters of "page: " that makes 9. For path "docs.html" the line starts at the
        // marker's index plus 38 for BASE, 9 for the path and those 9, and it runs to the next
        // newline.
        int at = out.indexOf("page: " + BASE + path + "\n  ") + BASE.length() + path.length() + 9;
        return out.substring(at, out.indexOf('\n', at));
    }

    @Test
    public void launchShowsSplashLayoutAndLoadsStartPageOnce() {
        Host host = Host.start();
        String out = host.output();
        // The first and last occurrences must match, so the start page is reported loaded a single
        // time.
        assertEquals(out, out.indexOf("loaded: " + BASE + "index.html"), out.lastIndexOf("loaded: " + BASE + "index.html"));
        assertTrue(out, out.contains("200 text/html"));
        String screen = host.run("screen");
        assertTrue(screen, screen.contains("WebView url=" + BASE + "index.html"));
        assertTrue(screen, screen.contains("TextView \"Welcome\""));
        assertNotNull(host.bridge("AndroidApp"));
        assertNotNull(host.bridge("AndroidAppExt"));
    }

    @Test
    public void withoutWebViewTheStoreScreenOpensTheWebViewPage() {
        // A static switch read by RecordingWebView. The finally block restores it so that later
        // tests in the same process get a WebView.
        RecordingWebView.missing = true;
        try {
            Host host = Host.start();
            assertTrue(host.run("screen").contains("This app needs Android System WebView"));
            assertTrue(host.run("click Open Google Play").contains(
                    "activity started: android.intent.action.VIEW market://details?id=com.google.android.webview"));
            assertTrue(host.run("back").contains("activity finished"));
        } finally {
            RecordingWebView.missing = false;
        }
    }

    @Test
    public void bundledSiteIsServedWithTheBridge() {
        Host host = Host.start();
        String page = served(host, "docs.html");
        assertTrue(page, page.startsWith("200 text/html: <!-- docs page --> <!DOCTYPE html> <html><head><script>"));
        assertTrue(page, page.contains("__fhtaEarly"));
    }

    @Test
    public void bundledSiteLookupOrderFallbackAndNotFound() {
        Host host = Host.start();
        String start = "200 text/html: <!DOCTYPE html> <html> <head><script>";
        assertTrue(served(host, "docs").contains("docs index"));     // path/index.html before path.html
        assertTrue(served(host, "about").contains("about"));         // path.html
        assertTrue(served(host, "").startsWith(start));              // a directory's index.html
        assertTrue(served(host, "shop/cart").startsWith(start));     // no extension: the start page (SPA)
        assertTrue(served(host, "missing.png").startsWith("404 text/html"));
        assertTrue(served(host, "a/../about.html").startsWith("404 text/html"));
        // Percent-encoded dots must not reach outside the site either, not even to the app's
        // config.
        assertTrue(served(host, "%2e%2e/fhta/config.json").startsWith("404"));
        assertEquals("200 text/plain: hello", served(host, "note.txt"));  // no script outside HTML
        assertTrue(served(host, "about.html").startsWith("200 text/html: <!-- about --> <html><script>")); // no <head>: after <html>
    }

    @Test
    public void barsFollowTheSystemTheme() {
        Host host = Host.start();
        host.output();
        assertEquals("status bar: #FFFFFFFF dark icons; navigation bar: #FF8C9AC2 light icons; window: #FFFAFAFA\n",
                host.run("bars"));
        // Night mode changes every bar color and turns the status bar icons light.
        host.run("night on");
        assertEquals("status bar: #FF202124 light icons; navigation bar: #FF1F2D57 light icons; window: #FF202124\n",
                host.run("bars"));
    }

    @Test
    public void deepLinkOpensItsPageAndTellsThePage() {
        Host host = Host.start();
        String out = host.run("intent myscheme://shop/item?x=1");
        // The page gets an fhta:deeplink event whose detail url has its slashes escaped as in JSON
        // text. The link's path and query become a page under BASE.
        assertTrue(out, out.contains("fhta:deeplink\",{detail:{\"url\":\"myscheme:\\/\\/shop\\/item?x=1\"}}"));
        assertTrue(out, out.contains("loaded: " + BASE + "shop/item?x=1"));
    }

    @Test
    public void deepLinksAtStartAndInPage() {
        Host host = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("myscheme:?tab=2")));
        // A link with only a scheme keeps its query, which is added to the start page.
        assertTrue(host.output().contains("loaded: " + BASE + "index.html?tab=2"));
        String out = host.run("load myscheme://docs");
        // A navigation to the app's own scheme from inside the page is handled by the app, which
        // loads the matching bundled page.
        assertTrue(out, out.contains("link taken by the app") && out.contains("loaded: " + BASE + "docs"));
    }
}
