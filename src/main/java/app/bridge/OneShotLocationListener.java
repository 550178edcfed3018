/*
 * Answers one location request and then unregisters. On the first fix it sets the done flag before
 * anything else, so a fix that arrives while removal is still in progress is dropped. It then
 * removes itself from the LocationManager and clears DeviceBridge.activeLocationListener only if
 * that still points here. Finally it dispatches the fix as a "location" result under its callback
 * id.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/**
 * Delivers one location fix, then unregisters. The shared done flag turns any later callback into
 * a no-op.
 */
public final class OneShotLocationListener implements LocationListener {
    /**
     * Held by reference, so the code that created this listener can read or set the same flag.
     */
    public final Ref.BooleanRef done;
    public final DeviceBridge owner;
    public final String callbackId;
    public final LocationManager manager;

    public OneShotLocationListener(Ref.BooleanRef done, DeviceBridge owner, String callbackId, LocationManager manager) {
        this.done = done;
        this.owner = owner;
        this.callbackId = callbackId;
        this.manager = manager;
    }

    @Override
    public final void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "l");
        if (this.done.element) {
            return;
        }
        this.done.element = true;
        try {
            // Errors from removeUpdates are swallowed, so the result is still delivered.
            this.manager.removeUpdates(this);
        } catch (Throwable ignored) {
        }
        DeviceBridge deviceBridge = this.owner;
        // The identity check keeps a newer listener, registered in the meantime, from being
        // cleared.
        if (deviceBridge.activeLocationListener == this) {
            deviceBridge.activeLocationListener = null;
        }
        JSONObject json = DeviceBridge.locJson(location, false);
        Intrinsics.checkNotNullExpressionValue(json, "access$locJson(...)");
        deviceBridge.dispatchResult("location", this.callbackId, json);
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
