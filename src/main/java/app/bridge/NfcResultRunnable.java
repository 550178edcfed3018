/*
 * Delivers one NFC result on the UI thread, but only if it still belongs to the current session
 * and the pending request. It then turns reader mode off and sends the event.
 */
package app.bridge;

import android.nfc.NfcAdapter;

import com.garvora.shell.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class NfcResultRunnable implements Runnable {
    public final int sessionId;
    public final NfcController nfc;
    public final String requestId;
    public final JSONObject result;

    public NfcResultRunnable(int sessionId, NfcController nfc, String requestId, JSONObject result) {
        this.sessionId = sessionId;
        this.nfc = nfc;
        this.requestId = requestId;
        this.result = result;
    }

    @Override
    public final void run() {
        // A mismatch means fail ran or another request took over, so the result is dropped
        // silently.
        if (this.sessionId != this.nfc.sessionId || !Intrinsics.areEqual(this.nfc.pendingId, this.requestId)) {
            return;
        }
        // pendingId is cleared before anything else, so a second result for the same request is
        // rejected.
        this.nfc.pendingId = null;
        MainActivity mainActivity = this.nfc.activity;
        if (this.nfc.readerActive) {
            this.nfc.readerActive = false;
            try {
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mainActivity);
                if (adapter != null) {
                    adapter.disableReaderMode(mainActivity);
                }
            } catch (Throwable ignored) {
            }
        }
        Intrinsics.checkNotNull(this.result);
        this.nfc.sendEvent(this.requestId, this.result);
    }
}
