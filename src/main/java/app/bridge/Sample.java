package app.bridge;

public final class Sample {
    public final String label;
    public final float value;
    public final long timestamp;

    /**
     * Note the argument order: timestamp comes before value, unlike the field order.
     */
    public Sample(String label, long timestamp, float value) {
        this.label = label;
        this.timestamp = timestamp;
        this.value = value;
    }
}
