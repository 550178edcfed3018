/*
 * Checks how a site loaded by URL, with external links opened in the app, behaves: foreign pages
 * show under a bar that can be closed, load progress and timeouts show, scripts are injected, each
 * load error gets its own message, and hosts and special URLs are routed. Each test drives a fresh
 * Host with command lines and matches the text the app's reactions produce.
 */
package app.bridge;

import static com.garvora.shell.Host.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import com.garvora.shell.Host;
import com.garvora.shell.MainActivity;
import com.garvora.shell.ShellRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A site in URL mode with externalLinks "inapp": the in-app bar, load feedback, the routing rules and the error kinds. */
@RunWith(ShellRunner.class)
@ShellRunner.AppConfig("src/test/resources/configs/clients-site.json")
public class WebRoutingTest {
    /**
     * The trailing slash lets SITE + "cart" form a path on the site.
     */
    private static final String SITE = "https://www.site.test/";

    @Test
    public void otherSitesOpenUnderTheBarWhoseCrossReturnsToTheApp() {
        Host host = Host.started();
        host.run("load " + SITE + "cart");
        host.run("load https://other.test/news");
        String screen = host.run("screen");
        has(screen, "TextView \"🔒\"", "TextView \"other.test\"", "TextView \"✕\" [Close]");
        // The app's asset proxy takes a percent-encoded target in u. A request aimed at the
        // loopback address is answered 403 Forbidden instead of being fetched.
        assertTrue(host.run("fetch https://appassets.androidplatform.net/__fhta_proxy?u=http%3A%2F%2F127.0.0.1%2F").startsWith("403 Forbidden"));
        // The cross leaves the foreign page and goes back to the page the app was on before it,
        // the cart.
        has(host.run("click ✕"), "page: " + SITE + "cart");
        assertFalse(host.run("screen").contains("other.test"));
    }

    @Test
    public void progressTimeoutAndInjectedScripts() {
        Host host = Host.started();
        String out = host.run("stall " + SITE + "slow");
        has(out, "__fhtaNoScrollbar", "__fhtaDarkBg");
        has(host.run("screen"), "ProgressBar");
        // A stalled load shows no error page after 2.9 s of looper and wall time, and 0.2 s more
        // brings the timeout message, so the timeout lies between 2.9 s and 3.1 s.
        assertFalse(host.run("wait 2900").contains("__fhta/error"));
        has(host.run("wait 200"), "Taking too long");
        out = host.run("load " + SITE + "a");
        // A finished load carries the configured CSS, set as a style element's text, and the
        // configured script wrapped in try/catch so its own errors only reach the console.
        has(out, "s.textContent=\"body{margin:0}\"", "try{console.log('injected') }catch(e){console.error(e)}");
        assertFalse(host.run("screen").contains("ProgressBar"));
    }

    @Test
    public void errorKinds() {
        Host host = Host.started();
        host.run("stall " + SITE + "x");
        // Code -6 while the page is still loading gives the unreachable-server message.
        has(host.run("fail -6 net::ERR_CONNECTION_REFUSED"), "Can't reach the server");
        host.run("load " + SITE + "x");
        has(host.run("httperror 503 Service Unavailable"), "HTTP 503 Service Unavailable");
        host.run("load " + SITE + "x");
        // Only some HTTP statuses replace the page: 503 does, while 404 leaves the site's own page
        // in place.
        assertFalse(host.run("httperror 404 Not Found").contains("__fhta/error"));
        // On a finished page a certificate error only cancels the load, and nothing else is shown.
        // During a stalled load it shows its own page.
        assertEquals("certificate error: the load is cancelled\n", host.run("sslerror"));
        host.run("stall " + SITE + "y");
        has(host.run("sslerror"), "Connection not secure");
        host.run("load " + SITE + "x");
        // Code -3, an aborted load, produces no output at all.
        assertEquals("", host.run("fail -3 net::ERR_ABORTED"));
        host.run("network off");
        host.run("stall " + SITE + "z");
        // With the network off, a name that does not resolve means offline, yet an SSL protocol
        // failure still reads as an unreachable server.
        has(host.run("fail -2 net::ERR_NAME_NOT_RESOLVED"), "You're offline");
        has(host.run("fail -11 net::ERR_SSL_PROTOCOL_ERROR"), "Can't reach the server");
    }

    @Test
    public void routingRules() {
        Host host = Host.started();
        // baseDomain lowercases, drops a leading www and a trailing dot, and keeps one label
        // before a multi-label suffix such as co.uk or github.io. An IP address comes back
        // unchanged.
        assertEquals("example.co.uk", MainActivity.baseDomain("WWW.Example.co.uk."));
        assertEquals("example.com", MainActivity.baseDomain("a.b.example.com"));
        assertEquals("me.github.io", MainActivity.baseDomain("me.github.io"));
        assertEquals("docs.me.github.io", MainActivity.baseDomain("docs.me.github.io"));
        assertEquals("10.0.2.2", MainActivity.baseDomain("10.0.2.2"));
        MainActivity app = host.activity;
        // Subdomains of the site's base domain, a partner host and the app's asset host count as
        // internal. A host that merely begins with the site's name does not.
        assertTrue(app.isInternalUri(Uri.parse("https://shop.site.test/")));
        assertTrue(app.isInternalUri(Uri.parse("https://api.partner.test/")));
        assertTrue(app.isInternalUri(Uri.parse("https://appassets.androidplatform.net/x")));
        assertFalse(app.isInternalUri(Uri.parse("https://site.test.evil.test/")));
        assertFalse(app.isInternalUrl("https://evil.test/"));
        // From here on only https links find an app, so any other scheme reports that no app can
        // open it.
        host.run("apps https");
        // An intent: URL whose scheme has no app falls back to browser_fallback_url. An internal
        // fallback loads in the WebView, and a javascript: fallback is refused.
        has(host.run("load intent:#Intent;scheme=x;S.browser_fallback_url=https%3A%2F%2Fshop.site.test%2Fp;end"), "loaded: https://shop.site.test/p");
        has(host.run("load intent:#Intent;scheme=x;S.browser_fallback_url=javascript%3Aalert(1);end"), "No app can open this link");
        has(host.run("load mailto:a@b.test"), "No app can open this link");
    }
}
