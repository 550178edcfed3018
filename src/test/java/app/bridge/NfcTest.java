/*
 * Tests the NFC bridge with Host commands that switch the adapter and hold a tag, given as a JSON
 * list of records, to the phone. recordKinds calls NfcController.parseNdefRecord directly. A read
 * or write waits for one tag and ends with it, so a tag with no waiting request only draws a
 * notice.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefRecord;
import com.garvora.shell.Host;
import com.garvora.shell.ShellRunner;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** NFC status, read, write and stop through AndroidAppExt, with a tag held to the phone. */
@RunWith(ShellRunner.class)
public class NfcTest {
    /**
     * The tag carries a French text record with a non-ASCII value, a URI record and a MIME record,
     * one of each kind the reader maps.
     */
    private static final String TAG = "nfc-tag [{\"type\":\"text\",\"value\":\"héllo\",\"lang\":\"fr\"},"
            + "{\"type\":\"uri\",\"value\":\"https://example.com/a\"},{\"type\":\"mime\",\"mime\":\"application/json\",\"value\":\"{}\"}]";

    @Test
    public void statusFollowsTheAdapter() {
        Host host = Host.start();
        host.run("nfc off");
        // A disabled adapter is reported by the status and makes a read fail at once.
        assertTrue(host.run("AndroidAppExt.nfcStatus()").contains("returned: disabled"));
        assertTrue(host.run("AndroidAppExt.nfcRead(\"n\")").contains("{\"ok\":false,\"error\":\"disabled\",\"id\":\"n\"}"));
        host.run("nfc on");
        assertTrue(host.run("AndroidAppExt.nfcStatus()").contains("returned: ready"));
    }

    @Test
    public void statusWithoutNfcHardware() {
        assertTrue(Host.start().run("AndroidAppExt.nfcStatus()").contains("returned: unsupported"));
    }

    @Test
    public void readAnswersTheTagsRecords() {
        Host host = Host.start();
        host.run("nfc on");
        assertEquals("", host.run("AndroidAppExt.nfcRead(\"r\")"));
        String out = host.run(TAG);
        // The answer carries the tag's id, technologies, writability, capacity and its records in
        // order, with slashes escaped by the JSON writer.
        assertTrue(out, out.contains("\"mode\":\"read\",\"tagId\":\"04A15C22\",\"techs\":[\"NfcA\",\"Ndef\"],\"writable\":true,\"maxSize\":512,"
                + "\"records\":[{\"type\":\"text\",\"lang\":\"fr\",\"value\":\"héllo\"},{\"type\":\"uri\",\"value\":\"https:\\/\\/example.com\\/a\"},"
                + "{\"type\":\"mime\",\"mime\":\"application\\/json\",\"value\":\"{}\"}],\"id\":\"r\""));
        assertTrue(host.run(TAG).contains("no app is reading NFC tags"));
    }

    @Test
    public void writeStoresTheRecordsOnTheNextTag() {
        Host host = Host.start();
        host.run("nfc on");
        // A record without a type is written as English text; the second record is a URI.
        host.run("AndroidAppExt.nfcWrite(\"w\", \"[{\\\"value\\\":\\\"new\\\"},{\\\"type\\\":\\\"uri\\\",\\\"value\\\":\\\"tel:123\\\"}]\")");
        assertTrue(host.run(TAG).contains("\"mode\":\"write\""));
        host.run("AndroidAppExt.nfcRead(\"r\")");
        // A bare nfc-tag command presents the tag again, now holding what the write stored.
        String out = host.run("nfc-tag");
        assertTrue(out, out.contains("\"records\":[{\"type\":\"text\",\"lang\":\"en\",\"value\":\"new\"},{\"type\":\"uri\",\"value\":\"tel:123\"}]"));
    }

    @Test
    public void writeErrors() {
        Host host = Host.start();
        host.run("nfc on");
        // An empty list is refused at the call. So is a URI record without a value, whose error is
        // org.json's message for a missing key.
        assertTrue(host.run("AndroidAppExt.nfcWrite(\"e\", \"[]\")").contains("{\"ok\":false,\"error\":\"Failed requirement.\",\"id\":\"e\"}"));
        assertTrue(host.run("AndroidAppExt.nfcWrite(\"m\", \"[{\\\"type\\\":\\\"uri\\\"}]\")").contains("\"ok\":false,\"error\":\"No value for value\""));
        String big = new String(new char[600]).replace('\0', 'x');
        host.run("AndroidAppExt.nfcWrite(\"b\", \"[{\\\"value\\\":\\\"" + big + "\\\"}]\")");
        // A 600-character text record is accepted at the call but fails as too_large when the tag,
        // with maxSize 512, arrives.
        assertTrue(host.run(TAG).contains("{\"ok\":false,\"error\":\"too_large\",\"id\":\"b\"}"));
    }

    @Test
    public void stopEndsAWaitingRead() {
        Host host = Host.start();
        host.run("nfc on");
        host.run("AndroidAppExt.nfcRead(\"r\")");
        assertTrue(host.run("AndroidAppExt.nfcStop()").contains("{\"ok\":false,\"error\":\"stopped\",\"id\":\"r\"}"));
        assertTrue(host.run(TAG).contains("no app is reading NFC tags"));
    }

    @Test
    public void recordKinds() throws Exception {
        byte[] utf16 = "hi".getBytes(StandardCharsets.UTF_16BE);
        byte[] payload = new byte[3 + utf16.length];
        // In the Text record status byte, 0x82 sets the UTF-16 bit and a language code length of
        // 2, so de is followed by UTF-16BE hi.
        payload[0] = (byte) 0x82;
        payload[1] = 'd';
        payload[2] = 'e';
        System.arraycopy(utf16, 0, payload, 3, utf16.length);
        JSONObject text16 = NfcController.parseNdefRecord(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, payload));
        assertEquals("{\"type\":\"text\",\"lang\":\"de\",\"value\":\"hi\"}", text16.toString());
        // Status 5 claims a five-byte language code but only one byte follows, so the record is
        // malformed; tnf 1 is TNF_WELL_KNOWN.
        JSONObject badLang = NfcController.parseNdefRecord(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, new byte[] {5, 'e'}));
        assertEquals("{\"type\":\"unknown\",\"tnf\":1,\"error\":\"malformed\"}", badLang.toString());
        // Records of unknown kind keep their TNF, here 5 for TNF_UNKNOWN, and show the payload as
        // uppercase hex.
        JSONObject unknown = NfcController.parseNdefRecord(new NdefRecord(NdefRecord.TNF_UNKNOWN, null, null, new byte[] {1, (byte) 0xAB}));
        assertEquals("{\"type\":\"unknown\",\"tnf\":5,\"payloadHex\":\"01AB\"}", unknown.toString());
    }
}
