/*
 * Answers a location request identified by callbackId, with mode choosing the step. Mode 0 hands a
 * mode 1 copy of this task to requestLocationPermission as its continuation. Mode 1 replies at
 * once with the newest cached fix if it is fresh enough. Otherwise it registers a single listener
 * on every enabled provider and posts a timeout. Both the listener and the timeout share a flag so
 * only one of them reports.
 */
package app.bridge

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import kotlin.jvm.internal.Ref

class LocationTask(
    val service: EventBridge,
    val callbackId: String,
    val timeoutMs: Long,
    val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                if (service.activity.hasLocationPermission()) {
                    service.requestLocationPermission(
                        callbackId,
                        "location",
                        LocationTask(service, callbackId, timeoutMs, 1),
                    )
                }
            }
            else -> {
                val locationManager =
                    service.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val providers = service.enabledProviders(locationManager)
                if (providers.isEmpty()) {
                    service.sendError("location", callbackId, "location_disabled")
                    return
                }
                // The newest last-known fix across providers; a provider that throws is skipped.
                val cached = providers
                    .mapNotNull { provider ->
                        runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
                    }
                    .maxByOrNull(Location::getTime)
                // With timeoutMs 0, a fix taken 30 s ago is younger than the 60 s window and is
                // returned marked as cached.
                val maxAgeMs = if (timeoutMs > 0L) timeoutMs else 60_000L
                if (cached != null &&
                    System.currentTimeMillis() - cached.time < maxAgeMs
                ) {
                    EventBridge.locJson(cached, true).let { data ->
                        service.dispatchResult("location", callbackId, data)
                    }
                } else {
                    // Shared by the listener and the timeout so only one of them reports
                    val finished = Ref.BooleanRef()
                    val listener = OneShotLocationListener(finished, service as DeviceBridge, callbackId, locationManager)
                    try {
                        // The same listener is registered on all providers, so whichever fix
                        // arrives first can answer.
                        providers.forEach { provider ->
                            locationManager.requestLocationUpdates(
                                provider,
                                0L,
                                0f,
                                listener,
                                Looper.getMainLooper(),
                            )
                        }
                    } catch (_: SecurityException) {
                        // Undoes registrations made before the failing provider.
                        locationManager.removeUpdates(listener)
                        service.sendError("location", callbackId, "permission_denied")
                        return
                    }
                    // Any earlier outstanding listener is removed, keeping one active listener.
                    service.activeLocationListener
                        ?.let { runCatching { locationManager.removeUpdates(it) } }
                    service.activeLocationListener = listener
                    // The timeout always fires 15 s later regardless of timeoutMs, and it is
                    // posted with EventBridge.lock as its token so it can be removed together with
                    // other callbacks carrying that token.
                    service.mainHandler.postAtTime(
                        LocationTimeout(finished, service, listener, cached, callbackId, locationManager),
                        EventBridge.lock,
                        SystemClock.uptimeMillis() + 15_000L,
                    )
                }
            }
        }
    }
}
