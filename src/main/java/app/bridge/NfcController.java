/*
 * Holds the NFC request state that the reader callback and result runnable check: the pending
 * request id, whether reader mode is on, and a session counter that makes stale results drop
 * themselves. Static helpers convert between JSON and NDEF. One builds a message from a JSON
 * record array; others describe a discovered tag and its records as JSON. fail ends the current
 * request by bumping the session, turning reader mode off and sending an error event. sendEvent
 * tags each result with its request id before dispatching it to the page.
 */
package app.bridge;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NfcController {
    public final MainActivity activity;
    /**
     * Id of the request waiting for a tag, or null when none is pending. NfcResultRunnable
     * delivers only when its id matches this one.
     */
    public String pendingId;
    /**
     * True while reader mode is enabled. fail and NfcResultRunnable disable reader mode only when
     * this is set.
     */
    public boolean readerActive;
    /**
     * Incremented by fail. Callbacks compare the value they captured with it and drop results from
     * an older session.
     */
    public int sessionId;

    public NfcController(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public static NdefMessage buildNdefMessage(JSONArray records) throws JSONException {
        // Accepts 1 to 16 records. An empty array, or one with 17 or more entries, throws
        // IllegalArgumentException before any record is built.
        if (records.length() < 1 || records.length() >= 17) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        IntRange range = ShellUtilsKt.until(0, records.length());
        ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
        IntIterator indices = range.iterator();
        while (true) {
            if (!indices.hasNext()) {
                return new NdefMessage((NdefRecord[]) list.toArray(new NdefRecord[0]));
            }
            // getJSONObject and getString throw JSONException for an entry that is not an object
            // or has no value. The optional fields fall back to defaults.
            JSONObject entry = records.getJSONObject(indices.nextInt());
            String value = entry.getString("value");
            String type = entry.optString("type", "text");
            // Type uri makes a URI record, and type mime makes a MIME record whose mime defaults
            // to text/plain and whose value is stored as UTF-8 bytes. Any other type, including
            // the default, makes a text record in lang (default en). Example: {value:"hi"} becomes
            // an en text record.
            NdefRecord record = Intrinsics.areEqual(type, "uri") ? NdefRecord.createUri(Uri.parse(value)) : Intrinsics.areEqual(type, "mime") ? NdefRecord.createMime(entry.optString("mime", "text/plain"), value.getBytes(Charsets.UTF_8)) : NdefRecord.createTextRecord(entry.optString("lang", "en"), value);
            list.add(record);
        }
    }

    public static JSONObject readTagInfo(Tag tag, String mode) {
        try {
            // ok is true whenever the tag itself could be described, even if reading its NDEF
            // content failed.
            JSONObject info = new JSONObject().put("ok", true).put("mode", mode);
            byte[] id = tag.getId();
            StringBuilder idHex = new StringBuilder();
            for (byte b : id) {
                // Each ID byte becomes two uppercase hex digits. Example: the bytes 0x04 and 0xA1
                // give 04A1.
                idHex.append(String.format("%02X", b));
            }
            JSONObject withId = info.put("tagId", idHex.toString());
            String[] techList = tag.getTechList();
            ArrayList techs = new ArrayList(techList.length);
            // Example: android.nfc.tech.NfcA is listed as NfcA. A name without a dot is kept
            // whole.
            for (String tech : techList) {
                Intrinsics.checkNotNull(tech);
                // Keep only the simple class name of each technology.
                techs.add(StringsKt.substringAfterLast(tech, '.', tech));
            }
            JSONObject withTechs = withId.put("techs", new JSONArray(techs));
            JSONArray recordArray = new JSONArray();
            // Ndef.get returns null for tags without NDEF support. Those tags get an empty records
            // array and no writable or maxSize.
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                try {
                    try {
                        // Any failure from connect onward is swallowed. A partial read keeps the
                        // records already parsed and may lack writable and maxSize.
                        ndef.connect();
                        // The message cached at discovery is used when present; otherwise the tag
                        // is read.
                        NdefMessage cachedNdefMessage = ndef.getCachedNdefMessage();
                        if (cachedNdefMessage == null) {
                            cachedNdefMessage = ndef.getNdefMessage();
                        }
                        withTechs.put("writable", ndef.isWritable()).put("maxSize", ndef.getMaxSize());
                        NdefRecord[] ndefRecords = null;
                        if (cachedNdefMessage != null) {
                            ndefRecords = cachedNdefMessage.getRecords();
                        }
                        if (ndefRecords != null) {
                            for (NdefRecord ndefRecord : ndefRecords) {
                                Intrinsics.checkNotNull(ndefRecord);
                                recordArray.put(parseNdefRecord(ndefRecord));
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                } finally {
                    // close is attempted in finally even when connect failed, and its own errors
                    // are ignored.
                    try {
                        ndef.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            return withTechs.put("records", recordArray);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static JSONObject parseNdefRecord(NdefRecord record) throws JSONException {
        JSONObject json;
        try {
            json = new JSONObject();
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                byte[] payload = record.getPayload();
                Intrinsics.checkNotNull(payload);
                if (payload.length == 0) {
                    throw new IllegalArgumentException("empty text record");
                }
                // Status byte: bit 7 selects UTF-16, the low 6 bits hold the language code length.
                int utf16Flag = payload[0] & 128;
                int languageLength = payload[0] & 63;
                // Example: the payload 02 'e' 'n' 'h' 'i' has a language length of 2 and a
                // textStart of 3. It gives lang en and the 2-byte value hi, decoded as UTF-8. A
                // status of 0x82 would decode the same tail as UTF-16.
                int textStart = languageLength + 1;
                // A language length running past the payload is rejected, and the catch below
                // turns it into a malformed entry.
                if (textStart > payload.length) {
                    throw new IllegalArgumentException("bad language length");
                }
                return json.put("type", "text").put("lang", new String(payload, 1, languageLength, Charsets.US_ASCII)).put("value", new String(payload, textStart, (payload.length - 1) - languageLength, utf16Flag != 0 ? Charsets.UTF_16 : Charsets.UTF_8));
            }
            // Records that Android can read as a URI, such as well-known URI or absolute URI
            // records, are reported by that URI.
            if (record.toUri() != null) {
                return json.put("type", "uri").put("value", record.toUri().toString());
            }
            // Records that are neither text, URI nor MIME media are sent as hex.
            if (record.getTnf() != NdefRecord.TNF_MIME_MEDIA) {
                // Example: an external-type record with the payload bytes 0x01 and 0xFF gives type
                // unknown, its tnf number, and payloadHex 01FF.
                JSONObject unknown = json.put("type", "unknown").put("tnf", record.getTnf());
                byte[] payload = record.getPayload();
                StringBuilder payloadHex = new StringBuilder();
                for (byte b : payload) {
                    payloadHex.append(String.format("%02X", b));
                }
                return unknown.put("payloadHex", payloadHex.toString());
            }
            JSONObject mime = json.put("type", "mime");
            byte[] type = record.getType();
            // For MIME media records the type bytes hold the MIME string, read as ASCII. The
            // payload is read as UTF-8.
            JSONObject withMime = mime.put("mime", new String(type, Charsets.US_ASCII));
            byte[] payload = record.getPayload();
            return withMime.put("value", new String(payload, Charsets.UTF_8));
        } catch (Exception e) {
            // Any exception while parsing yields a malformed entry for this record instead of
            // failing the whole tag read.
            JSONObject malformed = new JSONObject().put("type", "unknown").put("tnf", record.getTnf()).put("error", "malformed");
            Intrinsics.checkNotNull(malformed);
            return malformed;
        }
    }

    public final void fail(String reason) throws JSONException {
        // Bumping the session first makes any result still queued for the old session drop itself.
        this.sessionId++;
        MainActivity mainActivity = this.activity;
        if (this.readerActive) {
            this.readerActive = false;
            try {
                NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(mainActivity);
                if (defaultAdapter != null) {
                    // Errors while turning reader mode off are ignored, so the error event is
                    // still sent.
                    defaultAdapter.disableReaderMode(mainActivity);
                }
            } catch (Throwable ignored) {
            }
        }
        String requestId = this.pendingId;
        if (requestId != null) {
            JSONObject error = new JSONObject().put("ok", false).put("error", reason);
            // No event is sent when nothing is pending. pendingId is cleared either way.
            sendEvent(requestId, error);
        }
        this.pendingId = null;
    }

    public final String getNfcStatus() {
        MainActivity mainActivity = this.activity;
        // The checks run in order: app permission, then hardware adapter, then whether NFC is
        // switched on.
        if (!mainActivity.hasPermission("android.permission.NFC")) {
            return "not_enabled_in_app";
        }
        if (NfcAdapter.getDefaultAdapter(mainActivity) == null) {
            return "unsupported";
        }
        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(mainActivity);
        return (defaultAdapter == null || !defaultAdapter.isEnabled()) ? "disabled" : "ready";
    }

    public final void sendEvent(String requestId, JSONObject event) {
        try {
            // The id is put into the caller's event object itself before dispatch. Any failure is
            // rethrown unchanged.
            this.activity.dispatchEvent("fhta:nfc", event.put("id", requestId));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
