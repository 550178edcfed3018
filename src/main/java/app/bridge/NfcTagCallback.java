/*
 * Reader-mode callback that turns a discovered tag into a JSON result through the supplied
 * function. It hands the result to the UI thread along with the session and request id captured
 * when reading began.
 */
package app.bridge;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class NfcTagCallback implements NfcAdapter.ReaderCallback {
    public final Function1 callback;
    public final NfcController nfcController;
    public final int sessionId;
    public final String requestId;

    public NfcTagCallback(Function1 callback, NfcController nfcController, int sessionId, String requestId) {
        this.callback = callback;
        this.nfcController = nfcController;
        this.sessionId = sessionId;
        this.requestId = requestId;
    }

    @Override
    public final void onTagDiscovered(Tag tag) {
        try {
            JSONObject result;
            try {
                Intrinsics.checkNotNull(tag);
                // The function's return value is cast to JSONObject. Any exception becomes ok
                // false with the exception's simple class name; for example, an IOException gives
                // the error IOException.
                result = (JSONObject) this.callback.invoke(tag);
            } catch (Exception e) {
                result = new JSONObject().put("ok", false).put("error", e.getClass().getSimpleName());
            }
            // Delivery is posted rather than done here. NfcResultRunnable decides on the UI thread
            // whether the result is still wanted.
            this.nfcController.activity.runOnUiThread(new NfcResultRunnable(this.sessionId, this.nfcController, this.requestId, result));
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
