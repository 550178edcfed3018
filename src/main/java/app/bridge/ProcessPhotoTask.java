/*
 * Runs processPhoto on captured bytes and calls back with either (result, null) or (null, error
 * class name). capturing is reset on every path, so the controller accepts the next capture.
 */
package app.bridge;

import kotlin.jvm.functions.Function2;

/**
 * Decodes captured bytes off the image thread and always clears capturing afterwards.
 */
public final class ProcessPhotoTask implements Runnable {
    /**
     * Takes two arguments: the processed result, or null plus an error name.
     */
    public final Function2 callback;

    public final CameraController owner;

    public final byte[] data;
    public final int maxSize;
    public final int quality;
    public final boolean mirror;

    public ProcessPhotoTask(Function2 callback, CameraController owner, byte[] data, int maxSize, int quality, boolean mirror) {
        this.callback = callback;
        this.owner = owner;
        this.data = data;
        this.maxSize = maxSize;
        this.quality = quality;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        try {
            // If processPhoto throws, the callback gets null plus the exception's simple name,
            // such as "OutOfMemoryError". A throw from this callback call also lands in the catch,
            // so the callback runs again with that name.
            this.callback.invoke(this.owner.processPhoto(this.data, this.maxSize, this.quality, this.mirror), null);
        } catch (Throwable error) {
            try {
                this.callback.invoke(null, error.getClass().getSimpleName());
            } finally {
                // capturing is cleared even if the error callback itself throws.
                this.owner.capturing = false;
            }
            // Returning here skips the reset below, which the finally has already done.
            return;
        }
        // On success the reset happens only after the callback has run.
        this.owner.capturing = false;
    }
}
