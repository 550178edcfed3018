package app.bridge

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

class LocationUpdateTask(val controller: EventBridge, val opts: String, val interval: Long, val distance: Float, val maxSamples: Boolean, val map: Int) : () -> Any {
    override fun invoke(): Any {
        // First pass asks for permission, then runs itself again with map = 1.
        if (map == 0) {
            val callId = interval
            val next = LocationUpdateTask(controller, opts, callId, distance, maxSamples, 1)
            controller.requestLocationPermission(opts, "locationUpdate", next)
            return Unit
        }
        // Any earlier listener is stopped before the new one is registered.
        controller.stopLocationListener(false)
        controller.locationWatch = Sample(opts, interval, distance)
        val lm = controller.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = controller.enabledProviders(lm)
        // With no enabled provider, this reports location_disabled and registers nothing.
        if (providers.isEmpty()) {
            controller.sendError("locationUpdate", opts, "location_disabled")
            return Unit
        }
        val cb = LocationWatcher(controller, opts)
        try {
            val iter = providers.iterator()
            while (iter.hasNext()) {
                val provider = iter.next()
                // The interval is clamped to at least 500 ms, so 100 becomes 500 and 2000 stays. A
                // negative distance becomes 0.
                val minTime = if (interval < 500) 500L else interval
                val minDist = if (distance < 0) 0f else distance
                // One listener serves every provider, and its callbacks arrive on the main thread.
                lm.requestLocationUpdates(provider, minTime, minDist, cb, Looper.getMainLooper())
            }
            // This is set only once every registration has succeeded. A SecurityException removes
            // the registrations made so far and reports permission_denied instead.
            controller.locationListener = cb
            val payload = JSONObject()
                .put("ok", true)
                .put("status", if (maxSamples) "resumed" else "started")
                .put("providers", JSONArray(providers))
            controller.dispatchResult("locationUpdate", opts, payload)
        } catch (e: SecurityException) {
            lm.removeUpdates(cb)
            controller.sendError("locationUpdate", opts, "permission_denied")
        }
        return Unit
    }
}
