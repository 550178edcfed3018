/*
 * Exercises the AndroidAppExt bridge through Host commands that play the device side: location
 * fixes with an age, geocoder places, microphone bytes, activity results and permission answers.
 * Answers come back in the Host's output as events. answer waits for those sent from a worker
 * thread, while located leaves a one-shot location request pending for the location tests.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import com.garvora.shell.Host;
import com.garvora.shell.ShellRunner;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;

/** AndroidAppExt's location, address, image, gallery, recording, file, permission, vibration and brightness jobs. */
@RunWith(ShellRunner.class)
public class DeviceBridgeTest {
    /** 300 × 200 PNG. */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAASwAAADICAIAAADdvUsCAAABsUlEQVR42u3TQQ0AAAjEsJODHGQjCxk8aFIFS5bpAg5FAjAhmBAwIZgQMCGYEDAhmBAwIZgQMCGYEDAhmBAwIZgQMCGYEDAhmBAwIZgQMCGYEDAhmBAwIZgQMCGYEDAhmBAwIZgQMCGYEDAhmBAwIZgQMCGYEDAhmBAwIZgQMCGYEDAhmBAwIZgQMCGYEDAhmBAwIZgQMCGYEDAhmBAwIZgQTKgCmBBMCJgQTAiYEEwImBBMCJgQTAiYEEwImBBMCJgQTAiYEEwImBBMCJgQTAiYEEwImBBMCJgQTAiYEEwImBBMCJgQTAiYEEwImBBMCJgQTAiYEEwImBBMCJgQTAiYEEwImBBMCJgQTAiYEEwImBBMCJgQTAiYEEwImBBMCJgQTAgmVAFMCCYETAgmBEwIJgRMCCYETAgmBEwIJgRMCCYETAgmBEwIJgRMCCYETAgmBEwIJgRMCCYETAgmBEwIJgRMCCYETAgmBEwIJgRMCCYETAgmBEwIJgRMCCYETAgmBEwIJgRMCCYETAgmBEwIJgRMCCYETAgmBEwIJgRMCCYETAgmBBMCJgQTAiaEnxaztAksC4ls+wAAAABJRU5ErkJggg==";

    /** The output of a command whose answer comes from a worker thread, once that answer is there. */
    private static String answer(Host host, String command, String event) {
        return host.runUntil(command, "\"fhta:" + event + "\"");
    }

    private static Host located() {
        Host host = Host.start();
        // maxAge 0 lets no stored fix answer, so the request waits for the next location command.
        host.run("AndroidAppExt.getLocation(\"first\", 0)");
        host.run("grant");
        return host;
    }

    @Test
    public void oneShotLocation() {
        Host host = located();
        assertTrue(host.run("location 48.85 2.35 7").contains("\"lat\":48.85,\"lng\":2.35,\"accuracy\":7,"));
    }

    @Test
    public void maxAgeTakesARecentFixAtOnceButNotAnOlderOne() {
        Host host = located();
        // The fourth number is the fix's age. At 30000 ms it fits the 60000 ms maxAge, so recent
        // answers at once; a 90000 ms fix is too old, and old gets no output.
        host.run("location 1 2 5 30000");
        assertTrue(host.run("AndroidAppExt.getLocation(\"recent\", 60000)").contains("\"lat\":1,\"lng\":2,"));
        host.run("location 3 4 5 90000");
        assertEquals("", host.run("AndroidAppExt.getLocation(\"old\", 60000)"));
        // The waiting old request takes the next fresh fix; a missing accuracy defaults to 5, and
        // altitude, speed and heading default to 0.
        assertTrue(host.run("location 5 6").contains("\"lat\":5,\"lng\":6,\"accuracy\":5,\"altitude\":0,\"speed\":0,\"heading\":0,\"provider\":\"gps\""));
    }

    @Test
    public void noFixWithinFifteenSecondsTimesOut() {
        Host host = located();
        // 14 s pass without a timeout; two more seconds, 16 s in all, cross the 15 s limit.
        host.run("wait 14000");
        assertTrue(host.run("wait 2000").contains("{\"ok\":false,\"error\":\"timeout\",\"id\":\"first\"}"));
    }

    @Test
    public void locationDeniedOrSwitchedOff() {
        Host host = Host.start();
        host.run("AndroidAppExt.getLocation(\"d\", 0)");
        assertTrue(host.run("deny").contains("{\"ok\":false,\"error\":\"permission_denied\",\"id\":\"d\"}"));
        // With location switched off, the grant still arrives, but the request ends in
        // location_disabled.
        host.run("location off");
        host.run("AndroidAppExt.getLocation(\"o\", 0)");
        assertTrue(host.run("grant").contains("{\"ok\":false,\"error\":\"location_disabled\",\"id\":\"o\"}"));
    }

    @Test
    public void watchPausesOnStopAndResumesOnStart() {
        Host host = Host.start();
        host.run("AndroidAppExt.startLocationUpdates(\"w\", 1000, 1)");
        // Once granted, a watch reports started and the providers it uses, then every fix as it
        // comes.
        assertTrue(host.run("grant").contains("{\"ok\":true,\"status\":\"started\",\"providers\":[\"gps\"],\"id\":\"w\"}"));
        assertTrue(host.run("location 1 2").contains("\"lat\":1,"));
        // Pausing halts the watch, so the fix at 3, 4 is not delivered; resuming restarts it and
        // answers resumed.
        assertTrue(host.run("pause").contains("{\"ok\":true,\"status\":\"paused\",\"id\":\"w\"}"));
        assertFalse(host.run("location 3 4").contains("\"lat\":3,"));
        assertTrue(host.run("resume").contains("{\"ok\":true,\"status\":\"resumed\",\"providers\":[\"gps\"],\"id\":\"w\"}"));
        assertTrue(host.run("location 5 6").contains("\"lat\":5,"));
        host.run("AndroidAppExt.stopLocationUpdates()");
        assertFalse(host.run("location 7 8").contains("\"lat\":7,"));
        assertFalse(host.run("pause").contains("paused"));
    }

    @Test
    public void addressFromTheGeocoder() {
        Host host = Host.start();
        // The place fields are street, city, postal code, country and country code; the address
        // joins them as street, postal code city, country.
        host.run("place 1 Main St|Springfield|12345|United States|US");
        assertTrue(answer(host, "AndroidAppExt.getAddress(\"a\", 48.85, 2.35)", "address").contains("{\"ok\":true,\"address\":\"1 Main St, 12345 Springfield, United States\","
                + "\"countryCode\":\"US\",\"country\":\"United States\",\"city\":\"Springfield\",\"postalCode\":\"12345\",\"street\":\"1 Main St\",\"id\":\"a\"}"));
        // Latitude 91 lies outside −90..90, and the exception's simple class name becomes the
        // error.
        assertTrue(answer(host, "AndroidAppExt.getAddress(\"b\", 91, 0)", "address").contains("{\"ok\":false,\"error\":\"IllegalArgumentException\",\"id\":\"b\"}"));
    }

    @Test
    public void compressImageShrinksToMaxSize() {
        // The image is 300 × 200, so maxSize 150 halves both sides to 150 × 100, re-encoded as
        // JPEG.
        String out = answer(Host.start(), "AndroidAppExt.compressImage(\"c\", \"" + PNG + "\", 150, 70)", "compress");
        assertTrue(out, out.contains("fhta:compress\",{detail:{\"ok\":true,\"dataUrl\":\"data:image\\/jpeg;base64,"));
        assertTrue(out, out.contains("\"width\":150,\"height\":100,\"bytes\":"));
    }

    @Test
    public void saveToGalleryWritesTheMediaStore() {
        String out = answer(Host.start(), "AndroidAppExt.saveToGallery(\"g\", \"photo\", \"" + PNG + "\")", "gallery");
        // The name gets .png from the data URL's type, and the row lands in the MediaStore images
        // table.
        assertTrue(out, out.contains("{\"ok\":true,\"name\":\"photo.png\",\"uri\":\"content:\\/\\/media\\/external\\/images\\/media\\/"));
    }

    @Test
    public void recordingAndItsFile() {
        Host host = Host.start();
        // The name ../my memo is stored as my_memo.m4a directly in cache: the path part is gone
        // and the space is an underscore.
        host.run("AndroidAppExt.startRecordingAs(\"r\", \"../my memo\")");
        assertTrue(host.run("grant").contains("{\"ok\":true,\"status\":\"recording\",\"id\":\"r\"}"));
        // mic 1000 supplies 1000 bytes of audio, which the answer reports as bytes along with the
        // whole file as a data URL.
        host.run("mic 1000");
        String out = answer(host, "AndroidAppExt.stopRecording(\"r\")", "recording");
        assertTrue(out, out.contains("\"mime\":\"audio\\/mp4\",\"bytes\":1000,\"dataUrl\":\"data:audio\\/mp4;base64,"));
        assertTrue(out, out.contains("cache\\/my_memo.m4a\",\"id\":\"r\"}"));
        assertTrue(answer(host, "AndroidAppExt.audioFileBase64(\"f\", \"my_memo.m4a\")", "audioFile").contains("\"fileName\":\"my_memo.m4a\""));
        assertTrue(host.run("AndroidAppExt.stopRecording(\"r\")").contains("{\"ok\":false,\"error\":\"not_recording\",\"id\":\"r\"}"));
    }

    @Test
    public void recordingEndsOnStopWithoutSoundAsTooShort() {
        Host host = Host.start();
        host.run("AndroidAppExt.startRecordingAs(\"r\", \"\")");
        host.run("grant");
        // Pausing ends a recording that has received no audio, and it reports too_short rather
        // than a file.
        assertTrue(host.run("pause").contains("{\"ok\":false,\"error\":\"too_short\",\"id\":\"r\"}"));
    }

    @Test
    public void pickFileAnswersTheChosenFile() throws Exception {
        File file = File.createTempFile("picked", ".txt");
        Files.write(file.toPath(), "hello".getBytes());
        Host host = Host.start();
        host.run("AndroidAppExt.pickFile(\"p\", \"text/plain\", false)");
        // The picked file's five bytes come back inline, with a generic MIME type for this file
        // URI.
        assertTrue(answer(host, "result ok " + android.net.Uri.fromFile(file), "filePicked").contains("\"size\":5,\"dataUrl\":\"data:application\\/octet-stream;base64,aGVsbG8=\"}],\"id\":\"p\""));
        host.run("AndroidAppExt.pickFile(\"q\", \"\", true)");
        assertTrue(host.run("result cancel").contains("{\"ok\":false,\"error\":\"cancelled\",\"id\":\"q\"}"));
    }

    @Test
    public void writeFileIntoTheChosenDocument() throws Exception {
        File file = File.createTempFile("written", ".txt");
        Host host = Host.start();
        // writeFile first opens the system create-document screen with the given type and title;
        // the bytes are written only after a result names the target.
        assertTrue(host.run("AndroidAppExt.writeFile(\"w\", \"a.txt\", \"text/plain\", \"data:text/plain;base64,aGVsbG8=\", true)")
                .contains("CREATE_DOCUMENT type=text/plain android.intent.extra.TITLE=a.txt"));
        assertTrue(answer(host, "result ok " + android.net.Uri.fromFile(file), "fileWritten").contains("\"bytes\":5,\"id\":\"w\""));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void requestPermissionsAnswersEachName() {
        Host host = Host.start();
        host.run("AndroidAppExt.requestPermissions(\"p\", \"[\\\"camera\\\",\\\"location\\\",\\\"nothing\\\"]\")");
        // Each requested name gets its own answer, and a name the bridge does not know, like
        // nothing, is false.
        assertTrue(host.run("grant").contains("{\"ok\":true,\"results\":{\"camera\":true,\"location\":true,\"nothing\":false},\"id\":\"p\"}"));
    }

    @Test
    public void vibrationAndBrightness() {
        Host host = Host.start();
        Settings.System.putInt(host.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        // A brightness setting of 51 out of 255 reads back as 0.2.
        assertTrue(host.run("AndroidAppExt.getScreenBrightness()").contains("returned: 0.2"));
        host.run("AndroidApp.vibrate(5000)");
        host.run("AndroidAppExt.cancelVibrate()");
        // cancelVibrate stops the 5000 ms vibration started through the AndroidApp bridge; the
        // check reads the vibrator held by the activity's bridge.
        assertFalse(shadowOf(((DeviceBridge) host.bridge("AndroidAppExt")).activity.bridge.getVibrator()).isVibrating());
    }

    @Test
    public void destroyReleasesTheWatch() {
        Host host = Host.start();
        host.run("AndroidAppExt.startLocationUpdates(\"w\", 1000, 1)");
        host.run("grant");
        DeviceBridge bridge = (DeviceBridge) host.bridge("AndroidAppExt");
        // Destroying the activity clears the bridge's watch and removes its listener from the
        // LocationManager.
        host.controller.pause().stop().destroy();
        assertNull(bridge.getLocationWatch());
        LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
