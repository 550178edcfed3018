/*
 * Checks the AndroidAppExt review request and the biometric prompt through the simulated host.
 * Review always answers unavailable here, so the tests look at whether a store page is opened and
 * which one: only when the second argument is true, using the market: link when some app handles
 * it and the web listing otherwise. The biometric tests show the pending prompt with a host
 * command, pass or cancel it, and match the fhta:biometric event carrying the request id.
 */
package app.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import com.garvora.shell.Host;
import com.garvora.shell.ShellRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(ShellRunner.class)
public class ReviewBiometricTest {
    @Test
    public void reviewIsUnavailableAndOpensTheStorePageOnlyWhenAsked() {
        Host host = Host.start();
        String out = host.run("AndroidAppExt.requestReview(\"r1\", false)");
        // With false the answer is unavailable and no activity is started.
        assertTrue(out, out.contains("\"id\":\"r1\",\"ok\":false,\"error\":\"unavailable\",\"openedStore\":false"));
        assertFalse(out, out.contains("activity started"));
        out = host.run("AndroidAppExt.requestReview(\"r2\", true)");
        assertTrue(out, out.contains("\"id\":\"r2\",\"ok\":false,\"error\":\"unavailable\",\"openedStore\":true"));
        assertTrue(out, out.contains("activity started: android.intent.action.VIEW market://details?id=com.garvora.shell"));
    }

    @Test
    public void withoutAStoreAppTheWebListingIsOpened() {
        Host host = Host.start();
        // With checkActivities on, starting an activity that nothing handles fails, so only the
        // intents registered below can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        // The registered intent must match what the app builds, VIEW with the BROWSABLE category
        // and this exact URL, or the web listing would not resolve either.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.garvora.shell"))
                        .addCategory(Intent.CATEGORY_BROWSABLE), browser);
        String out = host.run("AndroidAppExt.requestReview(\"r3\", true)");
        assertTrue(out, out.contains("\"error\":\"unavailable\",\"openedStore\":true"));
        assertTrue(out, out.contains("https://play.google.com/store/apps/details?id=com.garvora.shell"));
        // The market: link has no handler here, so the answer reports openedStore true through the
        // web listing and never shows the market link.
        assertFalse(out, out.contains("market://"));
    }

    @Test
    public void biometricAnswersSuccessWhenPassedAndFailureWhenCancelled() {
        Host host = Host.start();
        assertTrue(host.run("AndroidApp.biometricAvailable()").contains("returned: true"));
        host.run("AndroidApp.biometric(\"b1\", \"Sign in\", \"to continue\")");
        // The biometric command shows the pending prompt's title and subtitle.
        assertTrue(host.run("biometric").contains("biometric prompt: Sign in / to continue"));
        String out = host.run("biometric pass");
        assertTrue(out, out.contains("fhta:biometric\",{detail:{\"id\":\"b1\",\"success\":true,\"message\":\"ok\"}"));
        host.run("AndroidApp.biometric(\"b2\", \"\", \"\")");
        // An empty title and subtitle fall back to the text "Verify it's you".
        assertTrue(host.run("biometric").contains("biometric prompt: Verify it's you"));
        out = host.run("biometric cancel");
        // Cancelling answers success false with the platform's cancel message.
        assertTrue(out, out.contains("\"id\":\"b2\",\"success\":false,\"message\":\"Authentication cancelled\""));
    }

    @Test
    public void biometricIsUnavailableWhenThePlatformCannotAuthenticate() {
        Host host = Host.start();
        ShadowBiometricManager bm = Shadow.extract(host.activity.getSystemService(BiometricManager.class));
        // The shadow is told the device cannot authenticate, which biometricAvailable then reports
        // as false.
        bm.setCanAuthenticate(false);
        assertTrue(host.run("AndroidApp.biometricAvailable()").contains("returned: false"));
    }
}
