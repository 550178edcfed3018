/*
 * Starts continuous location updates for a bridge callback in two passes. A first run with mode 0
 * only requests location permission and passes along a copy of itself with mode 1, which does the
 * real work. The second pass stops any earlier listener, records the new watch settings on the
 * controller, and registers one listener on each enabled provider using the main looper. The
 * callback then gets either an ok payload naming the providers and saying whether updates started
 * or resumed, or an error code for disabled location or denied permission.
 */
package app.bridge

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

class LocationUpdateTask(val controller: EventBridge, val callbackId: String, val interval: Long, val distance: Float, val resumed: Boolean, val mode: Int) : () -> Any {
    override fun invoke(): Any {
        // First pass asks for permission, then runs itself again with mode = 1.
        if (mode == 0) {
            val next = LocationUpdateTask(controller, callbackId, interval, distance, resumed, 1)
            controller.requestLocationPermission(callbackId, "locationUpdate", next)
            return Unit
        }
        // Stopping the earlier listener first keeps repeated calls from stacking registrations.
        controller.stopLocationListener(false)
        // The watch is recorded before the provider check, so it stays set even when
        // location_disabled is reported.
        controller.locationWatch = LocationWatch(callbackId, interval, distance)
        val locationManager = controller.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = controller.enabledProviders(locationManager)
        if (providers.isEmpty()) {
            controller.sendError("locationUpdate", callbackId, "location_disabled")
            return Unit
        }
        // One listener is shared by every provider, so a single removeUpdates call clears all of
        // its registrations.
        val listener = LocationWatcher(controller, callbackId)
        try {
            val iter = providers.iterator()
            while (iter.hasNext()) {
                val provider = iter.next()
                // The interval is floored at 500 ms, so 100 becomes 500 while 2000 stays 2000, and
                // a negative distance becomes 0.
                val minTime = if (interval < 500) 500L else interval
                val minDist = if (distance < 0) 0f else distance
                locationManager.requestLocationUpdates(provider, minTime, minDist, listener, Looper.getMainLooper())
            }
            // This is set only once every registration has succeeded. A SecurityException removes
            // the registrations made so far and reports permission_denied instead.
            controller.locationListener = listener
            val payload = JSONObject()
                .put("ok", true)
                .put("status", if (resumed) "resumed" else "started")
                .put("providers", JSONArray(providers))
            controller.dispatchResult("locationUpdate", callbackId, payload)
        } catch (e: SecurityException) {
            locationManager.removeUpdates(listener)
            controller.sendError("locationUpdate", callbackId, "permission_denied")
        }
        return Unit
    }
}
