/*
 * Turns connectivity changes into "fhta:network" events carrying an online flag. onAvailable
 * always reports true and also posts MainActivityTask code 8 to the UI thread. onLost asks the
 * ConnectivityManager for the active network instead of reporting false, because losing one
 * network does not mean the device is offline.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;

import com.garvora.shell.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

    public final MainActivity activity;
    public final ConnectivityManager connectivity;

    public NetworkStateCallback(MainActivity mainActivity, ConnectivityManager connectivityManager) {
        this.activity = mainActivity;
        this.connectivity = connectivityManager;
    }

    @Override
    public final void onAvailable(Network network) {
        try {
            Intrinsics.checkNotNullParameter(network, "network");
            JSONObject object = new JSONObject().put("online", true);
            Intrinsics.checkNotNullExpressionValue(object, "put(...)");
            this.activity.dispatchEvent("fhta:network", object);
            // Only onAvailable also posts MainActivityTask with code 8 to the UI thread.
            this.activity.runOnUiThread(new MainActivityTask(this.activity, 8));
        } catch (Throwable t) {
            // The caught throwable is rethrown as is, not wrapped.
            throw rethrow(t);
        }
    }

    @Override
    public final void onLost(Network network) {
        try {
            Intrinsics.checkNotNullParameter(network, "network");
            // Example: Wi-Fi is lost while cellular is still active, so getActiveNetwork is
            // non-null and the event reports online true.
            JSONObject object = new JSONObject().put("online", this.connectivity.getActiveNetwork() != null);
            Intrinsics.checkNotNullExpressionValue(object, "put(...)");
            this.activity.dispatchEvent("fhta:network", object);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The generic cast lets checked exceptions such as JSONException escape a method that doesn't
     * declare them. The RuntimeException return type exists only so callers can write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
