/*
 * Exercises the app's native chrome around the WebView under a dark-themed config. It covers
 * toolbar buttons and title, bottom tabs and their colours, the drawer and its scrim, the splash
 * and its time cap, pull-to-refresh, edge swipes, and the order of the back key's actions. Most
 * tests start through a Host whose splash and start-up output are already consumed, then match
 * lines of the screen dump or of what a command reports.
 */
package com.garvora.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The app's own chrome: toolbar, bottom tabs, drawer, splash, pull-to-refresh, back (configs/chrome.json, dark theme). */
@RunWith(ShellRunner.class)
@ShellRunner.AppConfig("src/test/resources/configs/chrome.json")
public class ChromeTest {
    private static final String BASE = "https://appassets.androidplatform.net/";

    /**
     * Runs seconds of scheduled main-thread work at once, so the splash timers can be crossed in a
     * test.
     */
    private static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS); // the looper's clock only (the launcher's wait also sleeps)
    }

    private static Host start() {
        Host host = Host.start();
        idle(70); // past the splash
        host.output();
        return host;
    }

    @Test
    public void toolbarButtonsAndPageTitle() {
        Host host = start();
        String screen = host.run("screen");
        // The start page shows menu, title, home, reload and share buttons, and no back arrow
        // because there is no page to go back to.
        assertTrue(screen, screen.contains("\"☰\"") && screen.contains("\"Shop\"") && screen.contains("\"⌂\"")
                && screen.contains("\"⟳\"") && screen.contains("\"⤴\"") && !screen.contains("\"←\""));
        host.run("click News");
        // A page title from the WebView replaces the toolbar title, and a bridge call can then set
        // it too.
        host.run("title News of the day");
        screen = host.run("screen");
        assertTrue(screen, screen.contains("\"←\"") && screen.contains("\"News of the day\""));
        host.run("AndroidApp.setTitle(\"Ledger 42\")");
        assertTrue(host.run("screen").contains("\"Ledger 42\""));
        // Back returns to the start page, and the arrow disappears once history is back at its
        // start.
        assertTrue(host.run("click ←").contains("back: " + BASE + "index.html"));
        assertFalse(host.run("screen").contains("\"←\""));
        assertTrue(host.run("click ⟳").contains("reload: " + BASE + "index.html"));
        assertTrue(host.run("click ⌂").contains("loaded: " + BASE + "index.html"));
        assertTrue(host.run("click ⤴").contains("android.intent.action.SEND type=text/plain"));
    }

    @Test
    public void tabLoadsItsPageAndIsHighlightedInThemeColours() {
        Host host = start();
        assertTrue(host.run("click Me").contains("loaded: " + BASE + "me.html"));
        String screen = host.run("screen");
        // A selected tab takes the accent colour, the others the muted tab colour, and the bar's
        // white is darkened for the dark theme.
        assertTrue(screen, screen.contains("TextView \"Me\" color=#FFFF0000"));     // accent
        assertTrue(screen, screen.contains("TextView \"Home\" color=#FF9CA3AF"));   // tab text on a dark bar
        assertTrue(screen, screen.contains("LinearLayout bg=#FF242424"));           // white bar, darkened
    }

    @Test
    public void drawerItemsActionsAndScrim() {
        Host host = start();
        host.run("click ☰");
        assertTrue(host.run("screen").contains("\"Latest\""));
        // Choosing a drawer item loads its page and closes the drawer.
        assertTrue(host.run("click Latest").contains("loaded: " + BASE + "news.html"));
        assertFalse(host.run("screen").contains("\"Latest\""));
        host.run("click ☰");
        assertTrue(host.run("click Start").contains("loaded: " + BASE + "index.html"));
        host.run("click ☰");
        // A tap outside the drawer, on the scrim, closes it.
        host.run("tap 300 200");
        assertFalse(host.run("screen").contains("\"Latest\""));
    }

    @Test
    public void splashShowsUntilMinMsThenFades() {
        Host host = Host.start();
        String screen = host.run("screen");
        assertTrue(screen, screen.contains("TextView \"Hello there\"") && screen.contains("ProgressBar"));
        // The splash still shows after 40 s of looper time and is gone 30 s later, so its fade
        // ends between those two points.
        idle(40);
        assertTrue(host.run("screen").contains("Hello there"));
        idle(30);
        assertFalse(host.run("screen").contains("Hello there"));
    }

    @Test
    public void splashCapWhenThePageNeverFinishes() {
        // Built without a Host, so no navigation is ever played and the page never finishes. The
        // splash then depends on its cap alone.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.splash;
        // The splash is still there after 9 s, and by 79 s it has been cleared from the activity
        // and detached from its parent.
        idle(9);
        assertNotNull(activity.splash);
        idle(70);
        assertNull(activity.splash);
        assertNull(splash.getParent());
    }

    @Test
    public void pullToRefreshReloadsEveryTime() {
        Host host = start();
        // A long pull from the top reloads and hides the spinner again, and a second pull reloads
        // too.
        assertTrue(host.run("pull 300").contains("reload: " + BASE + "index.html"));
        assertEquals(View.GONE, host.activity.refreshSpinner.getVisibility());
        assertTrue(host.run("pull 300").contains("reload: " + BASE + "index.html"));
    }

    @Test
    public void shortPullsPullsBelowTheTopAndEdgeSwipes() {
        Host host = start();
        // A 60 dp pull is too short to reload, and a pull while the page is scrolled 100 px down
        // does nothing.
        assertFalse(host.run("pull 60").contains("reload"));
        assertEquals(View.GONE, host.activity.refreshSpinner.getVisibility());
        host.webView().scrollTo(0, 100);
        assertFalse(host.run("pull 300").contains("reload"));
        host.webView().scrollTo(0, 0);
        host.run("click News");
        // A horizontal swipe goes back only when it starts at the left edge. One starting near the
        // right edge and moving left goes forward again.
        assertFalse(host.run("drag 100 200 300 200").contains("back:"));  // not from the edge
        assertTrue(host.run("drag 5 200 300 200").contains("back: " + BASE + "index.html"));
        assertTrue(host.run("drag 315 200 100 200").contains("forward: " + BASE + "news.html"));
    }

    @Test
    public void backClosesTheDrawerThenGoesBackThenExits() {
        Host host = start();
        host.run("click News");
        host.run("click ☰");
        // Back first closes an open drawer, then goes back in the page's history, then asks for a
        // second press on the start page, and only that second press finishes the activity.
        host.run("back");
        assertFalse(host.run("screen").contains("\"Latest\""));
        assertTrue(host.run("back").contains("back: " + BASE + "index.html"));
        assertTrue(host.run("back").contains("toast: Press back again to exit"));
        assertTrue(host.run("back").contains("activity finished"));
    }
}
