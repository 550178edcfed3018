package app.bridge;

import android.location.Location;
import android.location.LocationManager;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/**
 * Runs when the location timeout expires: stops the listener and delivers the last known
 * position (or a "timeout" error). The shared flag makes sure a result is delivered only once.
 */
public final class LocationTimeout implements Runnable {
    public final Ref.BooleanRef session;
    public final DeviceBridge bridge;
    public final OneShotLocationListener locationListener;
    public final Location lastLocation;
    public final String callbackId;
    public final LocationManager locationManager;

    public LocationTimeout(Ref.BooleanRef session, DeviceBridge bridge,
                           OneShotLocationListener locationListener, Location lastLocation,
                           String callbackId, LocationManager locationManager) {
        this.session = session;
        this.bridge = bridge;
        this.locationListener = locationListener;
        this.lastLocation = lastLocation;
        this.callbackId = callbackId;
        this.locationManager = locationManager;
    }

    @Override public void run() {
        // The flag is set first, so a second run does nothing.
        if (!session.element) {
            session.element = true;
            // Unregistering may throw; ignore it so the result is still delivered.
            try { locationManager.removeUpdates(locationListener); } catch (Throwable ignored) {}
            // The field is cleared only if it still holds this listener, so a newer request's
            // listener stays registered.
            if (bridge.activeLocationListener == locationListener) bridge.activeLocationListener = null;
            // lastLocation was captured when this object was built and is not re-read here.
            if (lastLocation != null) {
                JSONObject locJson = DeviceBridge.locJson(lastLocation, true);
                bridge.dispatchResult("location", callbackId, locJson);
            } else {
                bridge.sendError("location", callbackId, "timeout");
            }
        }
    }
}
