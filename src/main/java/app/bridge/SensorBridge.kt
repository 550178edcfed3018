/*
 * Lets the activity turn device sensors and a compass mode on and off, and forwards their readings
 * as throttled events. Sensors are looked up by a case-insensitive name and kept in maps keyed by
 * the lowercased name. Those maps hold the sensor, its minimum interval and the last send time.
 * The one listener is registered for every sensor in use, so before unregistering a sensor the
 * class checks that no other name and no compass mode still uses it. The compass keeps its own
 * throttle slot under a reserved key.
 */
package app.bridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import com.garvora.shell.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Forwards device sensor readings to the activity. Each enabled sensor is
 * throttled to a minimum interval and delivered as a `fhta:sensor` event:
 * `{ type, values, x, y, z | value, accuracy, t }`. The compass mode additionally
 * emits `fhta:compass` events `{ heading, pitch, roll }`.
 */
class SensorBridge(private val activity: MainActivity) : SensorEventListener {

    /**
     * Several names can map to the same sensor, and the compass can share the rotation vector
     * sensor with a named sensor.
     */
    val sensorManager =
        activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val activeSensors = HashMap<String, Sensor>()
    private val lastSentTimes = HashMap<String, Long>()
    private val minIntervals = HashMap<String, Long>()

    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    var compassActive = false
        private set

    /**
     * Returns false without changing state when the device has no rotation vector sensor. When
     * turning off, it keeps the listener registered if a named sensor still uses that sensor.
     */
    fun setCompassActive(on: Boolean): Boolean {
        val rot = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: return false
        compassActive = on
        if (on) {
            sensorManager.registerListener(this, rot, SensorManager.SENSOR_DELAY_UI)
        } else if (!activeSensors.values.any { it.type == Sensor.TYPE_ROTATION_VECTOR }) {
            sensorManager.unregisterListener(this, rot)
        }
        return true
    }

    /**
     * Returns false for an unknown name or a missing sensor. For step sensors without the
     * permission, it returns true while a request is pending and starts again only if the request
     * is granted.
     */
    fun startSensor(sensorName: String, intervalMs: Long): Boolean {
        val type = sensorTypeOf(sensorName) ?: return false
        val sensor = sensorManager.getDefaultSensor(type) ?: return false

        // API 29+ requires the ACTIVITY_RECOGNITION permission for the step sensors.
        if ((type == Sensor.TYPE_STEP_COUNTER || type == Sensor.TYPE_STEP_DETECTOR) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                if (activity.hasPermission(Manifest.permission.ACTIVITY_RECOGNITION)) {
                    activity.requestPermissions(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), false) { granted ->
                        if (granted) startSensor(sensorName, intervalMs)
                    }
                    return true
                }
                return false
            }
        }

        // Clears any earlier registration for this name first, so a second call only replaces the
        // interval.
        stopSensor(sensorName)
        val key = sensorName.lowercase()
        activeSensors[key] = sensor
        // Intervals are clamped to at least 16 ms: 5 becomes 16 and 100 stays 100.
        minIntervals[key] = if (intervalMs < 16) 16L else intervalMs
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        return true
    }

    fun stopSensor(sensorName: String) {
        val key = sensorName.lowercase()
        val sensor = activeSensors.remove(key) ?: return
        // Both "pressure" and "barometer" resolve to the same default sensor, so stopping one
        // keeps the listener alive for the other.
        if (!activeSensors.values.any { it == sensor } && !(compassActive && sensor.type == Sensor.TYPE_ROTATION_VECTOR)) {
            sensorManager.unregisterListener(this, sensor)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Every throttle compares against this monotonic clock; a missing entry counts as 0, so
        // the first event always passes.
        val now = SystemClock.elapsedRealtime()

        if (compassActive && event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            val last = lastSentTimes["__compass"] ?: 0L
            // Caps compass events at one per 60 ms, independent of any named sensor's interval.
            if (now - last >= 60) {
                lastSentTimes["__compass"] = now
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientationAngles)
                
                // Orientation outputs: azimuth (Z), pitch (X), roll (Y) in radians
                var az = Math.toDegrees(orientationAngles[0].toDouble())
                // Folds the negative half of atan2's range into 0..360, so -90° becomes 270°.
                az = (az + 360) % 360
                // Round to one decimal place
                az = (az * 10).roundToInt() / 10.0
                
                // Pitch and roll are sent in degrees without rounding.
                val payload = JSONObject()
                    .put("heading", az)
                    .put("pitch", Math.toDegrees(orientationAngles[1].toDouble()))
                    .put("roll", Math.toDegrees(orientationAngles[2].toDouble()))
                activity.dispatchEvent("fhta:compass", payload)
            }
        }

        // Several keys can share this sensor, and each is throttled and sent on its own with its
        // own name as the type.
        for ((key, sensor) in activeSensors) {
            if (sensor != event.sensor) continue
            val last = lastSentTimes[key] ?: 0L
            // Falls back to 100 ms if no interval was stored for the key.
            val interval = minIntervals[key] ?: 100L
            if (now - last < interval) continue
            lastSentTimes[key] = now

            val values = JSONArray().apply {
                for (v in event.values) put(v.toDouble())
            }
            val payload = JSONObject()
                .put("type", key)
                .put("values", values)
                .put("accuracy", event.accuracy)
                .put("t", now)
            // Sensors with three or more values also send their first three as x, y and z;
            // single-value sensors such as light send value instead.
            if (event.values.size >= 3) {
                payload.put("x", event.values[0].toDouble())
                    .put("y", event.values[1].toDouble())
                    .put("z", event.values[2].toDouble())
            } else {
                payload.put("value", event.values[0].toDouble())
            }
            activity.dispatchEvent("fhta:sensor", payload)
        }
    }

    /**
     * Accuracy changes are not reported separately; each reading carries its own accuracy.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        fun sensorTypeOf(name: String): Int? = when (name.lowercase()) {
            "accelerometer" -> Sensor.TYPE_ACCELEROMETER
            "gyroscope" -> Sensor.TYPE_GYROSCOPE
            "magnetometer" -> Sensor.TYPE_MAGNETIC_FIELD
            "gravity" -> Sensor.TYPE_GRAVITY
            "linear_acceleration" -> Sensor.TYPE_LINEAR_ACCELERATION
            "rotation" -> Sensor.TYPE_ROTATION_VECTOR
            "light" -> Sensor.TYPE_LIGHT
            "proximity" -> Sensor.TYPE_PROXIMITY
            "pressure", "barometer" -> Sensor.TYPE_PRESSURE
            "temperature" -> Sensor.TYPE_AMBIENT_TEMPERATURE
            "humidity" -> Sensor.TYPE_RELATIVE_HUMIDITY
            "steps" -> Sensor.TYPE_STEP_COUNTER
            "step_detector" -> Sensor.TYPE_STEP_DETECTOR
            else -> null
        }
    }
}
