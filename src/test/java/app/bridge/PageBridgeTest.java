/*
 * Exercises the page-facing AndroidApp bridge through a simulated host. Each test starts its own
 * Host and sends JavaScript calls or scripted commands through host.run. It then checks either the
 * text the host logs back (toasts, started intents, returned values, dispatched fhta: events) or
 * the state of Android shadows afterwards. Calls that answer later are driven with runUntil, which
 * keeps going until a named marker shows up in the output. Some steps must come in order: a
 * permission request has to be pending before grant or deny, and a page from another origin has to
 * be loaded before the refused calls are tried.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import com.garvora.shell.Host;
import com.garvora.shell.ShellRunner;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * ShellRunner runs each test inside the simulated Android environment, which is what lets shadowOf
 * reach the state of system services.
 */
@RunWith(ShellRunner.class)
public class PageBridgeTest {
    @Test
    public void toastTitleClipboardAndKeyboard() {
        Host host = Host.start();
        // host.run returns the log of what one call caused, so the tests match substrings such as
        // "toast: hi" and extra log lines don't break them; toastLong logs the same way.
        assertTrue(host.run("AndroidApp.toast(\"hi\")").contains("toast: hi"));
        assertTrue(host.run("AndroidApp.toastLong(\"long\")").contains("toast: long"));
        host.run("AndroidApp.copyToClipboard(\"clip\")");
        // The clipboard round trip only passes if copyToClipboard wrote the platform clipboard
        // that readClipboard reads; the read value appears after "returned: ".
        assertTrue(host.run("AndroidApp.readClipboard()").contains("returned: clip"));
        InputMethodManager imm = host.activity.getSystemService(InputMethodManager.class);
        // The keyboard is shown directly first so that hideKeyboard has something to hide; without
        // this the visibility check would pass even if hideKeyboard did nothing.
        imm.showSoftInput(host.webView(), 0);
        host.run("AndroidApp.hideKeyboard()");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void shareAndOutsideApps() throws Exception {
        Host host = Host.start();
        // The expected string pins the whole chooser shape: a SEND intent of type text/plain with
        // the subject T and the text as extras, wrapped in CHOOSER, in the order the host logs
        // them.
        assertTrue(host.run("AndroidApp.share(\"text\",\"T\")").contains("CHOOSER android.intent.extra.INTENT=[android.intent.action.SEND type=text/plain android.intent.extra.SUBJECT=T android.intent.extra.TEXT=text]"));
        String out = host.run("AndroidApp.shareFile(\"a.txt\",\"text/plain\",\"aGVsbG8=\")");
        // shareFile takes base64 content and exposes the written file through the app's file
        // provider; the next lines read it back through the content resolver to confirm the
        // decoded bytes are "hello".
        assertTrue(out, out.contains("STREAM=content://com.garvora.shell.fhta.files/a.txt"));
        try (InputStream in = host.activity.getContentResolver().openInputStream(Uri.parse("content://com.garvora.shell.fhta.files/a.txt"))) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        host.run("AndroidApp.fsWrite(\"n/b.txt\",\"mine\",false)");
        // With an empty MIME type the shared intent still comes out as text/plain, and the content
        // URI carries only the file name b.txt, not the n/ folder it was written to.
        assertTrue(host.run("AndroidApp.shareAppFile(\"n/b.txt\",\"\")").contains("type=text/plain android.intent.extra.STREAM=content://com.garvora.shell.fhta.files/b.txt"));
        out = host.run("AndroidApp.email(\"a@b.c\",\"S\",\"B\")");
        // Only the mailto: scheme and the subject are matched; the recipient and body are not
        // checked here.
        assertTrue(out, out.contains("SENDTO mailto: ") && out.contains("android.intent.extra.SUBJECT=S"));
        assertTrue(host.run("AndroidApp.sms(\"123\",\"hey\")").contains("SENDTO smsto:123 sms_body=hey"));
        assertTrue(host.run("AndroidApp.call(\"555\")").contains("VIEW tel:555"));
        // The number "+1 555" reaches the link as "1555": the plus sign and the space are both
        // removed before the text is appended as a query.
        assertTrue(host.run("AndroidApp.whatsapp(\"+1 555\",\"hi\")").contains("VIEW https://wa.me/1555?text=hi"));
        assertTrue(host.run("AndroidApp.openMaps(\"Paris\")").contains("VIEW geo:0,0?q=Paris"));
        assertTrue(host.run("AndroidApp.openExternal(\"https://x.test/\")").contains("VIEW https://x.test/"));
        // With end time 0 the logged endTime is 3601000, that is begin 1000 plus 3600000 ms, one
        // hour after the start.
        assertTrue(host.run("AndroidApp.addCalendarEvent(\"M\",1000,0,\"R\",\"D\")").contains("endTime=3601000 beginTime=1000"));
    }

    @Test
    public void navigationStoreAndSettings() {
        Host host = Host.start();
        // reload reports the bundled index page, the page the host starts on.
        assertTrue(host.run("AndroidApp.reload()").contains("reload: https://appassets.androidplatform.net/index.html"));
        // load moves the view to another bundled page so that goHome has somewhere to return from.
        host.run("load https://appassets.androidplatform.net/b.html");
        assertTrue(host.run("AndroidApp.goHome()").contains("loaded: https://appassets.androidplatform.net/index.html"));
        host.run("AndroidApp.clearCache()");
        assertTrue(shadowOf(host.webView()).wasClearCacheCalled());
        // rateApp opens a store details link for the app's own package, while openStore on the
        // next line takes any package id.
        assertTrue(host.run("AndroidApp.rateApp()").contains("details?id=com.garvora.shell"));
        assertTrue(host.run("AndroidApp.openStore(\"x.y\")").contains("market://details?id=x.y"));
        assertTrue(host.run("AndroidApp.openAppSettings()").contains("APPLICATION_DETAILS_SETTINGS package:com.garvora.shell"));
        // The short name "wifi" selects the WIFI_SETTINGS action.
        assertTrue(host.run("AndroidApp.openSystemSettings(\"wifi\")").contains("WIFI_SETTINGS"));
        assertTrue(host.run("AndroidApp.exitApp()").contains("activity finished"));
    }

    @Test
    public void aPageElsewhereGetsNoToastActivityOrWindowChange() {
        Host host = Host.start();
        // stall leaves the web view on a page from another origin; every bridge call made from it
        // must be ignored.
        host.run("stall https://elsewhere.test/");
        // The four outputs are joined and must be empty together: no toast, no started intent, no
        // share and no finished activity.
        String out = host.run("AndroidApp.toast(\"hi\")") + host.run("AndroidApp.call(\"555\")")
                + host.run("AndroidApp.share(\"t\",\"T\")") + host.run("AndroidApp.exitApp()");
        host.run("AndroidApp.setKeepScreenOn(true)");
        assertEquals("", out);
        // setKeepScreenOn is refused as well, checked through the window flags since it logs
        // nothing.
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void preferences() {
        Host host = Host.start();
        host.run("AndroidApp.setPref(\"k\",\"v\")");
        assertTrue(host.run("AndroidApp.getPref(\"k\")").contains("returned: v"));
        host.run("AndroidApp.removePref(\"k\")");
        // After removePref the value reads back as null rather than an empty string.
        assertTrue(host.run("AndroidApp.getPref(\"k\")").contains("returned: null"));
    }

    @Test
    public void vibration() {
        Host host = Host.start();
        // The VibratorManager is fetched directly because the shadow of its default vibrator
        // records the last duration and repeat index.
        VibratorManager vm = (VibratorManager) host.activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        host.run("AndroidApp.vibrate(120)");
        assertEquals(120, shadowOf(vm.getDefaultVibrator()).getMilliseconds());
        // The pattern is a JSON array of millisecond timings and the second argument the repeat
        // index; a valid pattern returns true and the shadow records repeat 1.
        assertTrue(host.run("AndroidApp.vibratePatternRepeat(\"[0,100,50]\",1)").contains("returned: true"));
        assertEquals(1, shadowOf(vm.getDefaultVibrator()).getRepeat());
        // An empty pattern array is refused with false.
        assertTrue(host.run("AndroidApp.vibratePattern(\"[]\")").contains("returned: false"));
        host.run("AndroidApp.haptic(\"heavy\")");
        // The name "heavy" is performed as HapticFeedbackConstants.REJECT on the window's decor
        // view.
        assertEquals(HapticFeedbackConstants.REJECT, shadowOf(host.activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void deviceAppAndNetworkInfo() {
        Host host = Host.start();
        assertTrue(host.run("AndroidApp.getAppInfo()").contains("\"packageName\":\"com.garvora.shell\""));
        // The deepLinkScheme "myscheme" is the same scheme the shortcuts test and the launch URL
        // test expect.
        assertTrue(host.run("AndroidApp.getAppInfo()").contains("\"deepLinkScheme\":\"myscheme\""));
        assertTrue(host.run("AndroidApp.getDeviceInfo()").contains("\"sdkInt\":35"));
        // battery sets the simulated level and charging state that getBattery reports as a JSON
        // object.
        host.run("battery 42 charging");
        assertTrue(host.run("AndroidApp.getBattery()").contains("{\"level\":42,\"charging\":true}"));
        // The device id is compared to one fixed value, so it must come out the same on every run
        // of this simulated device.
        assertTrue(host.run("AndroidApp.getDeviceId()").contains("returned: 5f2c9a1e7b3d4068"));
        String type = host.run("AndroidApp.networkType()");
        // The network type is not pinned to one value; it only has to be present and not "none".
        assertTrue(type, type.startsWith("returned: ") && !type.contains("none"));
        assertTrue(host.run("AndroidApp.isOnline()").contains("returned: true"));
    }

    @Test
    public void permissionStatusPromptBlockedGrantedUnavailable() {
        Host host = Host.start();
        // A permission never asked for reads as prompt.
        assertTrue(host.run("AndroidApp.permissionStatus(\"camera\")").contains("returned: prompt"));
        host.run("AndroidApp.requestPermission(\"camera\")");
        // deny answers the pending request with an fhta:permission event carrying the name and
        // granted false.
        assertTrue(host.run("deny").contains("\"fhta:permission\",{detail:{\"name\":\"camera\",\"granted\":false}}"));
        assertTrue(host.run("AndroidApp.permissionStatus(\"camera\")").contains("returned: prompt"));
        // After one denial the status is still prompt, but shouldShowRationale is now true.
        assertTrue(host.run("AndroidApp.shouldShowRationale(\"camera\")").contains("returned: true"));
        host.run("AndroidApp.requestPermission(\"camera\")");
        host.run("deny");
        // A second denial turns the status into blocked.
        assertTrue(host.run("AndroidApp.permissionStatus(\"camera\")").contains("returned: blocked"));
        host.run("AndroidApp.requestPermission(\"camera\")");
        assertTrue(host.run("grant").contains("\"granted\":true"));
        assertTrue(host.run("AndroidApp.permissionStatus(\"camera\")").contains("returned: granted"));
        assertTrue(host.run("AndroidApp.hasPermission(\"camera\")").contains("returned: true"));
        // contacts reads as unavailable, and requesting it answers granted false at once, with no
        // grant or deny step.
        assertTrue(host.run("AndroidApp.permissionStatus(\"contacts\")").contains("returned: unavailable"));
        assertTrue(host.run("AndroidApp.requestPermission(\"contacts\")").contains("\"granted\":false"));
    }

    @Test
    public void printTheLoadedPage() {
        Host host = Host.start();
        assertTrue(host.run("AndroidApp.print()").contains("print: Shell"));
    }

    @Test
    public void saveBase64AndDownload() {
        Host host = Host.start();
        // saveBase64File answers through an fhta:saved event, so runUntil waits for it; the slash
        // in the location is escaped as "\/" inside the JSON.
        String out = host.runUntil("AndroidApp.saveBase64File(\"h.txt\",\"text/plain\",\"aGVsbG8=\")", "fhta:saved");
        assertTrue(out, out.contains("{\"name\":\"h.txt\",\"ok\":true,\"location\":\"Downloads\\/h.txt\"}"));
        // "a" is not valid base64, so the call fails at once and returns false.
        assertTrue(host.run("AndroidApp.saveBase64File(\"x.txt\",\"text/plain\",\"a\")").contains("returned: false"));
        // A bundled asset URL is saved straight away and confirmed by a toast, while the outside
        // URL on the last line goes to the download queue instead.
        out = host.runUntil("AndroidApp.download(\"https://appassets.androidplatform.net/index.html\",\"copy.html\")", "toast: Saved");
        assertTrue(out, out.contains("Saved: Downloads/copy.html"));
        assertTrue(host.run("AndroidApp.download(\"https://x.test/f.zip\",\"f.zip\")").contains("download queued: https://x.test/f.zip title=f.zip"));
    }

    @Test
    public void httpThroughTheAppRefusesPrivateAddressesUnlessAllowed() throws Exception {
        // Port 0 lets the loopback server pick a free port; the handler echoes the method and body
        // with status 201 and an X-Test header.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body = (ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.getResponseHeaders().add("X-Test", "yes");
            ex.sendResponseHeaders(201, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
            Host host = Host.start();
            String out = host.runUntil("AndroidApp.http(\"r1\",\"{\\\"url\\\":\\\"" + url + "\\\"}\")", "fhta:http");
            assertTrue(out, out.contains("{\"error\":\"private address blocked\",\"id\":\"r1\"}"));
            // Setting httpProxyPrivate in the live config takes effect without restarting the
            // host, so the second request is allowed.
            host.activity.getConfig().json.put("httpProxyPrivate", true);
            out = host.runUntil("AndroidApp.http(\"r2\",\"{\\\"url\\\":\\\"" + url + "\\\",\\\"method\\\":\\\"POST\\\",\\\"body\\\":\\\"hi\\\"}\")", "fhta:http");
            // The header comes back as "X-test" because the JDK server's Headers class stores
            // names with only the first letter capitalised.
            assertTrue(out, out.contains("\"status\":201,\"ok\":true") && out.contains("\"X-test\":\"yes\"") && out.contains("\"body\":\"POST hi\",\"id\":\"r2\""));
        } finally {
            // The server is stopped in finally so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void speech() {
        Host host = Host.start();
        assertTrue(host.run("AndroidApp.speak(\"hello\",\"en-US\")").contains("spoken: hello"));
        host.run("AndroidApp.stopSpeaking()");
        // The bridge's text-to-speech engine is reached through getTts so its shadow can confirm
        // that stopSpeaking stopped it.
        assertTrue(shadowOf(((WebBridge) host.bridge("AndroidApp")).getTts()).isStopped());
    }

    @Test
    public void dialogAndActionSheet() {
        Host host = Host.start();
        assertTrue(host.run("AndroidApp.dialog(\"d1\",\"T\",\"M\",\"[\\\"Yes\\\",\\\"Maybe\\\",\\\"No\\\"]\")").contains("dialog: title=T message=M"));
        // Buttons are given as a JSON array and the answer carries the index of the clicked one,
        // here 1 for Maybe.
        assertTrue(host.run("click Maybe").contains("\"fhta:dialog\",{detail:{\"id\":\"d1\",\"button\":1}}"));
        host.run("AndroidApp.actionSheet(\"a1\",\"P\",\"[\\\"One\\\",\\\"Two\\\"]\")");
        assertTrue(host.run("click Two").contains("\"fhta:action\",{detail:{\"id\":\"a1\",\"index\":1,\"label\":\"Two\"}}"));
        host.run("AndroidApp.actionSheet(\"a2\",\"P\",\"[\\\"One\\\"]\")");
        // Cancel answers with index -1 and an empty label.
        assertTrue(host.run("click Cancel").contains("{\"id\":\"a2\",\"index\":-1,\"label\":\"\"}"));
        host.run("AndroidApp.actionSheet(\"a3\",\"P\",\"[\\\"One\\\"]\")");
        // Pausing the activity also answers an open sheet with -1 and dismisses it, as the final
        // check shows.
        assertTrue(host.run("pause").contains("{\"id\":\"a3\",\"index\":-1,\"label\":\"\"}"));
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shortcutsAndTorch() {
        Host host = Host.start();
        host.run("AndroidApp.setShortcuts(\"[{\\\"id\\\":\\\"s1\\\",\\\"label\\\":\\\"News\\\",\\\"path\\\":\\\"/news\\\"}]\")");
        ShortcutManager sm = host.activity.getSystemService(ShortcutManager.class);
        // The shortcut's intent data is the deep-link scheme joined to the path, so the path
        // "/news" gives "myscheme:/news".
        assertEquals("myscheme:/news", sm.getDynamicShortcuts().get(0).getIntent().getDataString());
        // torch returns false while the simulated device has no camera; camera back adds a back
        // camera, after which it returns true.
        assertTrue(host.run("AndroidApp.torch(true)").contains("returned: false"));
        host.run("camera back");
        assertTrue(host.run("AndroidApp.torch(true)").contains("returned: true"));
    }

    @Test
    public void screenAndWindow() {
        Host host = Host.start();
        host.run("AndroidApp.setKeepScreenOn(true)");
        host.run("AndroidApp.setSecure(true)");
        host.run("AndroidApp.setBrightness(0.5)");
        int flags = host.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 && (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The brightness 0.5 goes straight into the window's screenBrightness attribute.
        assertEquals(0.5f, host.activity.getWindow().getAttributes().screenBrightness, 0.001f);
        host.run("AndroidApp.setFullscreen(true)");
        assertTrue(host.activity.fullscreen);
        host.run("AndroidApp.setOrientation(\"landscape\")");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        host.run("AndroidApp.setStatusBarColor(\"#FF0000\")");
        host.run("AndroidApp.setNavigationBarColor(\"#00FF00\")");
        // "#FF0000" is read as RGB and stored as the opaque ARGB value 0xFFFF0000.
        assertEquals(0xFFFF0000, host.activity.getStatusBarColor());
        assertEquals(0xFF00FF00, host.activity.getNavBarColor());
    }

    @Test
    public void pickContact() {
        Host host = Host.start();
        // contact seeds the contact that the data row picked later resolves to.
        host.run("contact Ada Lovelace +44-1");
        // pickContact launches a PICK on phone numbers, and its answer only arrives with the later
        // result command.
        assertTrue(host.run("AndroidApp.pickContact(\"c1\")").contains("PICK content://com.android.contacts/data/phones"));
        // A cancelled pick answers with the id and cancelled true.
        assertTrue(host.run("result cancel").contains("{\"id\":\"c1\",\"cancelled\":true}"));
        host.run("AndroidApp.pickContact(\"c2\")");
        assertTrue(host.run("result ok content://com.android.contacts/data/1").contains("{\"id\":\"c2\",\"name\":\"Ada Lovelace\",\"phone\":\"+44-1\"}"));
    }

    @Test
    public void sensorsAndCompass() {
        Host host = Host.start();
        // Starting a sensor the device lacks returns false; the sensor commands then add light and
        // rotation vector sensors.
        assertTrue(host.run("AndroidApp.sensorStart(\"light\",100)").contains("returned: false"));
        host.run("sensor light");
        host.run("sensor rotation_vector");
        // The rotation vector sensor is listed under the name "rotation".
        assertTrue(host.run("AndroidApp.sensorsAvailable()").contains("[\"light\",\"rotation\"]"));
        assertTrue(host.run("AndroidApp.sensorStart(\"light\",100)").contains("returned: true"));
        // Events carry the raw values and an accuracy, here 3.
        assertTrue(host.run("sensor light 42").contains("{\"type\":\"light\",\"values\":[42],\"accuracy\":3"));
        host.run("AndroidApp.sensorStop(\"light\")");
        // After sensorStop no fhta:sensor event follows a new reading.
        assertFalse(host.run("sensor light 43").contains("fhta:sensor"));
        assertTrue(host.run("AndroidApp.compass(true)").contains("returned: true"));
        // The readings describe a quarter turn about the vertical axis, which the compass reports
        // as heading 270.
        assertTrue(host.run("sensor rotation_vector 0 0 0.7071 0.7071").contains("\"fhta:compass\",{detail:{\"heading\":270"));
    }

    @Test
    public void appFilesStayInsideTheAppFolder() {
        Host host = Host.start();
        assertTrue(host.run("AndroidApp.fsWrite(\"d/a.txt\",\"one\",false)").contains("returned: true"));
        // With append true the text is added to the end, giving "one two", 7 bytes, as fsList
        // reports.
        host.run("AndroidApp.fsWrite(\"d/a.txt\",\" two\",true)");
        assertTrue(host.run("AndroidApp.fsRead(\"d/a.txt\")").contains("returned: one two"));
        assertTrue(host.run("AndroidApp.fsList(\"d\")").contains("\"name\":\"a.txt\",\"dir\":false,\"size\":7"));
        // A path that climbs out with ".." is refused: writing returns false.
        assertTrue(host.run("AndroidApp.fsWrite(\"../out.txt\",\"x\",false)").contains("returned: false"));
        // Reading outside the app folder returns null, even for a real file of the app's own data.
        assertTrue(host.run("AndroidApp.fsRead(\"../../shared_prefs/fhta_alarms.xml\")").contains("returned: null"));
        // Deleting the folder d succeeds although it still holds a.txt, and the root listing is
        // empty afterwards.
        assertTrue(host.run("AndroidApp.fsDelete(\"d\")").contains("returned: true"));
        assertTrue(host.run("AndroidApp.fsList(\"\")").contains("returned: []"));
    }

    @Test
    public void backInterceptionAndLaunchUrl() {
        Host host = Host.start();
        host.run("AndroidApp.interceptBack(true)");
        // While back is intercepted the press is sent to the page as an fhta:back event.
        assertTrue(host.run("back").contains("\"fhta:back\""));
        host.run("AndroidApp.interceptBack(false)");
        assertFalse(host.run("back").contains("fhta:back"));
        // Without a launch intent getLaunchUrl returns an empty string, so "returned: " is
        // followed directly by the line break.
        assertTrue(host.run("AndroidApp.getLaunchUrl()").contains("returned: \n"));
        // intent delivers a deep link that getLaunchUrl then reports.
        host.run("intent myscheme://open/page");
        assertTrue(host.run("AndroidApp.getLaunchUrl()").contains("returned: myscheme://open/page"));
    }

    @Test
    public void nothingForAPageFromElsewhere() {
        Host host = Host.start();
        host.run("load https://x.test/");
        // Calling fsRead on the bridge object itself, not through the page, also returns null
        // while a foreign page is loaded.
        assertNull(((WebBridge) host.bridge("AndroidApp")).fsRead("a"));
        assertTrue(host.run("AndroidApp.getPref(\"k\")").contains("returned: null"));
    }
}
