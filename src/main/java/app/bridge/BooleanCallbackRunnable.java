/*
 * Defers a callback call: running it passes the stored boolean, boxed as a Boolean, to the stored
 * callback.
 */
package app.bridge;

public final class BooleanCallbackRunnable implements Runnable {

    public final BooleanCallback callback;
    public final boolean value;

    public BooleanCallbackRunnable(BooleanCallback callback, boolean value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        callback.invoke(Boolean.valueOf(this.value));
    }
}
