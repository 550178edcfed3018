package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Permission result callback. It starts the sensor with the captured interval only when
 * permission is granted. A denial starts nothing and reports nothing.
 */
public final class BoolCallbackTask implements Function1 {
    public final SensorBridge bridge;
    public final String sensor;
    public final long intervalMs;

    public BoolCallbackTask(SensorBridge bridge, String sensor, long intervalMs) {
        this.bridge = bridge;
        this.sensor = sensor;
        this.intervalMs = intervalMs;
    }

    @Override
    public final Object invoke(Object result) {
        boolean granted = ((Boolean) result).booleanValue();
        if (granted) {
            this.bridge.startSensor(this.sensor, this.intervalMs);
        }
        return Unit.INSTANCE;
    }
}
