package app.bridge;

import android.nfc.NfcAdapter;

import com.garvora.shell.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class NfcResultRunnable implements Runnable {
    public final int requestId;
    public final NfcController nfc;
    public final String tagId;
    public final JSONObject result;

    public NfcResultRunnable(int requestId, NfcController nfcController, String tagId, JSONObject result) {
        this.requestId = requestId;
        this.nfc = nfcController;
        this.tagId = tagId;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Dropped if the NFC session was failed or restarted since the read began, or if another
        // request is now pending.
        if (this.requestId != this.nfc.sessionId || !Intrinsics.areEqual(this.nfc.pendingId, this.tagId)) {
            return;
        }
        // Cleared first so a later fail() sends no second event for this id.
        this.nfc.pendingId = null;
        MainActivity mainActivity = this.nfc.activity;
        // Reader mode is switched off once a result arrives. Adapter errors are ignored.
        if (this.nfc.readerActive) {
            this.nfc.readerActive = false;
            try {
                NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(mainActivity);
                if (defaultAdapter != null) {
                    defaultAdapter.disableReaderMode(mainActivity);
                }
            } catch (Throwable th) {
            }
        }
        Intrinsics.checkNotNull(this.result);
        this.nfc.sendEvent(this.tagId, this.result);
    }
}
