package app.bridge;

import kotlin.jvm.functions.Function2;

/**
 * Decodes captured bytes off the image thread and always clears capturing afterwards.
 */
public final class CaptureTask2 implements Runnable {
    public final Function2 callback;

    public final CameraController owner;

    public final byte[] data;
    public final int width;
    public final int height;
    public final boolean mirror;

    public CaptureTask2(Function2 callback, CameraController cameraController, byte[] bArr, int width, int height, boolean mirror) {
        this.callback = callback;
        this.owner = cameraController;
        this.data = bArr;
        this.width = width;
        this.height = height;
        this.mirror = mirror;
    }

    @Override
    public final void run() {
        Function2 callback = this.callback;
        CameraController cameraController = this.owner;
        byte[] bArr = this.data;
        int width = this.width;
        int height = this.height;
        boolean mirror = this.mirror;
        try {
            // If processPhoto throws, the callback gets null plus the exception's simple name,
            // such as "OutOfMemoryError". A throw from this callback call also lands in the catch,
            // so the callback runs again with that name.
            callback.invoke(cameraController.processPhoto(bArr, width, height, mirror), null);
        } catch (Throwable error) {
            try {
                callback.invoke(null, error.getClass().getSimpleName());
            } finally {
                // capturing is cleared even if the error callback itself throws.
                cameraController.capturing = false;
            }
            return;
        }
        cameraController.capturing = false;
    }
}
