package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Permission result callback. It starts the sensor with the captured sampling period only when
 * permission is granted. A denial starts nothing and reports nothing.
 */
public final class BoolCallbackTask implements Function1 {
    public final SensorBridge this$0;
    public final String $sensor;
    public final long $sampleUs;

    public BoolCallbackTask(SensorBridge sensorBridge, String str, long j) {
        this.this$0 = sensorBridge;
        this.$sensor = str;
        this.$sampleUs = j;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean granted = ((Boolean) obj).booleanValue();
        if (granted) {
            this.this$0.startSensor(this.$sensor, this.$sampleUs);
        }
        return Unit.INSTANCE;
    }
}
