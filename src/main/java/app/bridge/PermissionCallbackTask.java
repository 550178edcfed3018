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
 * switching_field selects the result type: 0 is a scan error, 1 a geolocation decision, 2 a
 * WebView permission request, and any other value a permission event for the page. $cb and $origin
 * change type with the mode.
 */
public final class PermissionCallbackTask implements Function1 {
    public final int switching_field;
    public final Object $cb;
    public final Serializable $origin;

    public PermissionCallbackTask(Object obj, Serializable serializable, int i) {
        this.switching_field = i;
        this.$cb = obj;
        this.$origin = serializable;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.switching_field) {
                case 0: {
                    BarcodeScanner scanner = (BarcodeScanner) this.$cb;
                    String id = (String) this.$origin;
                    String it = (String) obj;
                    // The scan is finished with ok=false and the received error text only when the
                    // check against scanner.pendingId passes.
                    if (Intrinsics.areEqual(scanner.pendingId, id)) {
                        JSONObject objPut = new JSONObject().put("ok", false).put("error", it);
                        scanner.finishScan(objPut);
                    }
                    return Unit.INSTANCE;
                }
                case 1:
                    ((GeolocationPermissions.Callback) this.$cb).invoke((String) this.$origin, ((Boolean) obj).booleanValue(), false);
                    break;
                case 2: {
                    PermissionRequest requester = (PermissionRequest) this.$cb;
                    ArrayList granted = (ArrayList) this.$origin;
                    if (((Boolean) obj).booleanValue()) {
                        // Grants exactly the resource list captured when the request arrived.
                        requester.grant((String[]) granted.toArray(new String[0]));
                    } else {
                        requester.deny();
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    BridgeHost this$0 = (BridgeHost) this.$cb;
                    String name = (String) this.$origin;
                    boolean granted2 = ((Boolean) obj).booleanValue();
                    MainActivity activity = this$0.activity;
                    JSONObject put = new JSONObject().put("name", name).put("granted", granted2);
                    // The page receives a fhta:permission event carrying the permission name and
                    // the outcome.
                    activity.dispatchEvent("fhta:permission", put);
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
