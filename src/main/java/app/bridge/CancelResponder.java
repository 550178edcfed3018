package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

/** Delivers a cancelled result to a pending scan (mode 0) or camera request. */
public final class CancelResponder implements Function0<Unit> {
    public final int mode;
    public final Object target;

    public CancelResponder(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Both modes send the same {"ok": false, "error": "cancelled"} payload. Any mode other than 0
     * treats target as a PendingResult.
     */
    @Override public Unit invoke() {
        try {
            switch (mode) {
                case 0: {
                    BarcodeScanner controller = (BarcodeScanner) target;
                    JSONObject json = new JSONObject().put("ok", false).put("error", "cancelled");
                    controller.finishScan(json);
                    return Unit.INSTANCE;
                }
                default: {
                    PendingResult callback = (PendingResult) target;
                    JSONObject payload = new JSONObject().put("ok", false).put("error", "cancelled");
                    callback.accept(payload);
                    return Unit.INSTANCE;
                }
            }
        } catch (JSONException e) {
            // JSONException is checked and cannot be declared by invoke, so it is rethrown
            // unchanged.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows {@code error} unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}
