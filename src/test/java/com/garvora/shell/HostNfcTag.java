/*
 * Builds platform Tag objects that are backed by a dynamic proxy for the tag service and all share
 * the static memory field. setRecords fills memory from JSON. present wraps the current memory in
 * a new Tag whose extras report a writable NDEF tag. The proxy's ndefRead and ndefWrite read and
 * replace memory, so a message written through one Tag is what the next present shows.
 */
package com.garvora.shell;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an NFC tag held to the phone: an NDEF tag (NFC-A) of 512 bytes that keeps the NDEF
 * message written to it. Each time it is presented it is a new platform {@link Tag}, as the phone's NFC
 * service makes one, whose tag service (INfcTag) answers connect, read and write from the tag's memory.
 */
public class HostNfcTag {
    private static final byte[] ID = {0x04, (byte) 0xA1, 0x5C, 0x22};
    private static final int MAX_SIZE = 512;
    /** What the tag holds: the records it came with or those last written. */
    static NdefMessage memory;

    /** The tag's records as the page writes them: [{type: text|uri|mime, value, lang, mime}]. */
    public static void setRecords(String json) throws Exception {
        JSONArray list = new JSONArray(json);
        NdefRecord[] records = new NdefRecord[list.length()];
        for (int i = 0; i < records.length; i++) {
            JSONObject r = list.getJSONObject(i);
            String type = r.optString("type", "text"), value = r.getString("value");
            // Any type other than uri or mime, including a missing type, becomes a text record;
            // mime defaults to text/plain and lang to en, while a missing value throws.
            records[i] = type.equals("uri") ? NdefRecord.createUri(value)
                    : type.equals("mime") ? NdefRecord.createMime(r.optString("mime", "text/plain"), value.getBytes(StandardCharsets.UTF_8))
                    : NdefRecord.createTextRecord(r.optString("lang", "en"), value);
        }
        memory = records.length == 0 ? null : new NdefMessage(records);
    }

    /** The tag as the phone's NFC service hands it to a reader callback. */
    public static Tag present() {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    // Calls are answered by method name alone, whatever the handle or other
                    // arguments.
                    switch (method.getName()) {
                        case "ndefRead": return memory;
                        // The second argument is the message. Replacing memory changes what later
                        // ndefRead and present calls return, and 0 is reported back as the result.
                        case "ndefWrite": memory = (NdefMessage) args[1]; return 0;
                        case "isNdef": case "isPresent": case "isTagUpToDate": case "ndefIsWritable": return true;
                        case "getTechList": return new int[] {TagTechnology.NFC_A, TagTechnology.NDEF};
                        case "asBinder": case "transceive": case "rediscover": return null;
                        case "resetTimeouts": return null;
                        case "toString": return "HostNfcTag";
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        // Any other method answers false if it returns boolean and 0 otherwise.
                        default: return method.getReturnType() == boolean.class ? (Object) false : (Object) 0;
                    }
                });
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
        Bundle ndef = new Bundle();
        // Holds the message memory points to right now. A later write replaces memory, not this
        // entry, so only ndefRead sees the new message.
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, memory);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, MAX_SIZE);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The extras bundles line up with the tech list by index: the NFC-A bundle first, the NDEF
        // bundle second.
        Tag tag = new Tag(ID, new int[] {TagTechnology.NFC_A, TagTechnology.NDEF}, new Bundle[] {nfcA, ndef}, 1, 1L, service);
        // Robolectric's BasicTagTechnology shadow keeps connect() to a flag; the tag is marked connected
        // through NDEF as the platform's connect() would leave it, so that writes pass the platform's check.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }
}
