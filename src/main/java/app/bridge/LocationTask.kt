package app.bridge

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock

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
                val cached = providers
                    .mapNotNull { provider ->
                        runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
                    }
                    .maxByOrNull(Location::getTime)
                val maxAgeMs = if (timeoutMs > 0L) timeoutMs else 60_000L
                if (cached != null &&
                    System.currentTimeMillis() - cached.time < maxAgeMs
                ) {
                    EventBridge.locJson(cached, true).let { data ->
                        service.dispatchResult("location", callbackId, data)
                    }
                } else {
                    // Shared by the listener and the timeout so only one of them reports
                    var finished = false
                    val listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            if (finished) return
                            finished = true
                            service.mainHandler.removeCallbacksAndMessages(EventBridge.lock)
                            runCatching { locationManager.removeUpdates(this) }
                            service.dispatchResult(
                                "location",
                                callbackId,
                                EventBridge.locJson(location, false),
                            )
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onStatusChanged(
                            provider: String?,
                            status: Int,
                            extras: Bundle?,
                        ) = Unit

                        override fun onProviderEnabled(provider: String) = Unit

                        override fun onProviderDisabled(provider: String) = Unit
                    }
                    try {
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
                        service.sendError("location", callbackId, "permission_denied")
                        return
                    }
                    service.activeLocationListener
                        ?.let { runCatching { locationManager.removeUpdates(it) } }
                    service.activeLocationListener = listener
                    service.mainHandler.postAtTime(
                        {
                            if (finished) return@postAtTime
                            finished = true
                            runCatching { locationManager.removeUpdates(listener) }
                            if (cached != null) {
                                service.dispatchResult(
                                    "location",
                                    callbackId,
                                    EventBridge.locJson(cached, true),
                                )
                            } else {
                                service.sendError("location", callbackId, "timeout")
                            }
                        },
                        EventBridge.lock,
                        SystemClock.uptimeMillis() + 15_000L,
                    )
                }
            }
        }
    }
}
