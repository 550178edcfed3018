/*
 * Streams location updates to the bridge. Every fix is turned into JSON with locJson and
 * dispatched as a "locationUpdate" result under the same callback id. The listener never
 * unregisters itself, so updates keep coming until the code that registered it removes it.
 * Provider changes are ignored.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class LocationWatcher implements LocationListener {
    public final EventBridge owner;
    public final String callbackId;

    public LocationWatcher(EventBridge owner, String callbackId) {
        this.owner = owner;
        this.callbackId = callbackId;
    }

    @Override
    public final void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "loc");
        JSONObject json = DeviceBridge.locJson(location, false);
        Intrinsics.checkNotNullExpressionValue(json, "access$locJson(...)");
        // Each update reuses the one callback id, so the page receives many results for a single
        // request.
        this.owner.dispatchResult("locationUpdate", this.callbackId, json);
    }

    @Override
    public final void onProviderDisabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "p");
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "p");
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
