/*
 * Holds one page location watch: the callback id that its updates answer, and the minimum interval
 * and distance between updates.
 */
package app.bridge;

public final class LocationWatch {
    public final String callbackId;
    public final float distance;
    public final long interval;

    /**
     * Note the argument order: interval comes before distance, unlike the field order.
     */
    public LocationWatch(String callbackId, long interval, float distance) {
        this.callbackId = callbackId;
        this.interval = interval;
        this.distance = distance;
    }
}
