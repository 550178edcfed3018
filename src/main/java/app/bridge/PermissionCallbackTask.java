/*
 * Delivers one boolean or error result, picked by mode, to whatever is waiting on it: the scanner,
 * a WebView geolocation callback, a WebView PermissionRequest, or the page as an event. Each
 * invocation answers a single pending request using the captured payload.
 */
package app.bridge;

import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import com.garvora.shell.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mode selects the result type: 0 is a scan error, 1 a geolocation decision, 2 a
 * WebView permission request, and any other value a permission event for the page. target and payload
 * change type with the mode.
 */
public final class PermissionCallbackTask implements Function1 {
    public final int mode;
    public final Object target;
    public final Serializable payload;

    /**
     * Argument order is target, payload, then mode; target and payload must match the types that
     * mode casts them to.
     */
    public PermissionCallbackTask(Object target, Serializable payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object result) {
        try {
            switch (this.mode) {
                case 0: {
                    BarcodeScanner scanner = (BarcodeScanner) this.target;
                    String id = (String) this.payload;
                    String error = (String) result;
                    // An error is applied only to the scan still pending: a result whose id no
                    // longer matches pendingId is dropped, and areEqual compares safely when
                    // either side is null.
                    if (Intrinsics.areEqual(scanner.pendingId, id)) {
                        JSONObject scanResult = new JSONObject().put("ok", false).put("error", error);
                        scanner.finishScan(scanResult);
                    }
                    return Unit.INSTANCE;
                }
                // payload is the origin; the final false tells the WebView not to retain the
                // decision, so later requests from that origin ask again.
                case 1:
                    ((GeolocationPermissions.Callback) this.target).invoke((String) this.payload, ((Boolean) result).booleanValue(), false);
                    break;
                case 2: {
                    PermissionRequest requester = (PermissionRequest) this.target;
                    ArrayList resources = (ArrayList) this.payload;
                    // On grant, every resource captured in payload is granted at once; on denial,
                    // the whole request is denied.
                    if (((Boolean) result).booleanValue()) {
                        requester.grant((String[]) resources.toArray(new String[0]));
                    } else {
                        requester.deny();
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    BridgeHost host = (BridgeHost) this.target;
                    String name = (String) this.payload;
                    boolean granted = ((Boolean) result).booleanValue();
                    MainActivity activity = host.activity;
                    // The page receives an fhta:permission event whose detail carries the captured
                    // name and the boolean result, for example {"name": name, "granted": false}.
                    JSONObject detail = new JSONObject().put("name", name).put("granted", granted);
                    activity.dispatchEvent("fhta:permission", detail);
                    break;
                }
            }
            return Unit.INSTANCE;
        } catch (JSONException e) {
            // JSONException is rethrown unchecked because the callback's invoke(Object) declares no
            // checked exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
