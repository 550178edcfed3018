/*
 * Checks the shell's Kotlin helpers under Robolectric: cleaning download file names against their
 * MIME type, decoding Base64 with or without a data-URL prefix, and loading the app's config from
 * its assets.
 */
package app.shell.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FhtaUtilsTest {
    @Test
    public void sanitizeFileNameKeepsTheLeafAndFitsTheExtensionToTheType() {
        // Only the last path part is kept, characters such as : and * become underscores, and a
        // blank name becomes download plus the type's extension.
        assertEquals("b.txt", ShellUtilsKt.sanitizeFileName("a/../b.txt", "text/plain"));
        assertEquals("a_b_c.txt", ShellUtilsKt.sanitizeFileName("a:b*c.txt", "text/plain"));
        assertEquals("download.png", ShellUtilsKt.sanitizeFileName("  ", "image/png"));
        // A missing or mismatched extension gives way to the type's own, yet .mov stays for
        // video/mp4 and any extension stays for octet-stream.
        assertEquals("photo.png", ShellUtilsKt.sanitizeFileName("photo", "image/png"));
        assertEquals("photo.png", ShellUtilsKt.sanitizeFileName("photo.txt", "image/png"));
        assertEquals("page.txt", ShellUtilsKt.sanitizeFileName("page.html", "text/plain"));
        assertEquals("clip.mov", ShellUtilsKt.sanitizeFileName("clip.mov", "video/mp4"));
        assertEquals("data.bin", ShellUtilsKt.sanitizeFileName("data.bin", "application/octet-stream"));
        // An over-long name is cut to 120 characters; here the empty type adds no extension.
        assertEquals(120, ShellUtilsKt.sanitizeFileName("x".repeat(200), "").length());
    }

    @Test
    public void decodeBase64ReadsWhatFollowsTheCommaOfADataUrl() {
        byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
        // A full data URL and the bare Base64 after its comma decode to the same bytes.
        assertArrayEquals(hello, ShellUtilsKt.decodeBase64("data:text/plain;base64,aGVsbG8="));
        assertArrayEquals(hello, ShellUtilsKt.decodeBase64("aGVsbG8="));
    }

    @Test
    public void loadConfigFallsBackToThePlainConfig() {
        // No fhta/config.bin is shipped: the plain fhta/config.json is read.
        assertEquals("local", ShellUtilsKt.loadConfig(RuntimeEnvironment.getApplication()).json.optString("mode"));
    }
}
