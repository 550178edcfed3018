package app.bridge;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts the outcome of a bridge request to the page as an event carrying the request's `id`. */
public final class ResultCallback implements Function2<Object, Object, Object> {
    /**
     * Set only by the constructors: 1 when built as (host, id), 0 when built as (id, host).
     * Argument order alone picks the payload shape.
     */
    public final int mode;
    public final BridgeHost host;
    public final String id;

    // fingerprint/face: Boolean success + String message.
    public ResultCallback(BridgeHost host, String id) {
        this.mode = 1;
        this.host = host;
        this.id = id;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        try {
            if (mode != 0) {
                // Wrong argument types throw ClassCastException, and a null flag throws on
                // unboxing.
                boolean success = (Boolean) first;
                String message = (String) second;
                JSONObject detail = new JSONObject()
                        .put("id", this.id)
                        .put("success", success)
                        .put("message", message);
                this.host.activity.dispatchEvent("fhta:biometric", detail);
            } else {
                int resultCode = (Integer) first;
                MainActivity activity = this.host.activity;
                Intent data = (Intent) second;
                JSONObject detail = new JSONObject().put("id", id);
                Uri uri = data != null ? data.getData() : null;
                // A non-OK result or a missing URI both report as cancelled.
                if (resultCode != android.app.Activity.RESULT_OK || uri == null) {
                    activity.dispatchEvent("fhta:contact", detail.put("cancelled", true));
                } else {
                    // Any failure while reading the row still reports the request, just without name/phone.
                    try (Cursor c = activity.getContentResolver()
                            .query(uri, new String[]{"display_name", "data1"}, null, null, null)) {
                        // Only the first row is read. A null or empty cursor leaves out name and
                        // phone.
                        if (c != null && c.moveToFirst())
                            detail.put("name", c.getString(0)).put("phone", c.getString(1));
                    } catch (Throwable ignored) {}
                    activity.dispatchEvent("fhta:contact", detail);
                }
            }
        } catch (JSONException e) {
            // JSONException reaches the caller as the same checked exception, undeclared.
            throw sneakyThrow(e);
        }
        return Unit.INSTANCE;
    }

    // pickContact: Int result code + Intent data. Reads the picked row's name and
    // number. Result: {id, name, phone} (name and phone only when a row was read)
    // or {id, cancelled:true}.
    public ResultCallback(String id, BridgeHost host) {
        this.mode = 0;
        this.id = id;
        this.host = host;
    }

    // Rethrows a checked exception unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
