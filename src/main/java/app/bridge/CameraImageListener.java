/*
 * Handles the frame an ImageReader delivers for a pending still capture. When the listener's
 * session id still matches the camera's and the camera is capturing, it cancels the pending
 * timeout, copies the image bytes, and passes them to a new ProcessPhotoTask thread with the size,
 * quality and mirror settings. Otherwise it only closes the image.
 */
package app.bridge;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import java.nio.ByteBuffer;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function2;

public final class CameraImageListener implements ImageReader.OnImageAvailableListener {
    public final CameraController camera;
    public final int sessionId;
    public final Handler handler;
    public final DeferredCallback timeout;
    public final Function2 callback;
    public final int maxSize;
    public final int quality;
    public final boolean mirror;

    public CameraImageListener(CameraController camera, int sessionId, Handler handler, DeferredCallback timeout, Function2 callback, int maxSize, int quality, boolean mirror) {
        this.camera = camera;
        this.sessionId = sessionId;
        this.handler = handler;
        this.timeout = timeout;
        this.callback = callback;
        this.maxSize = maxSize;
        this.quality = quality;
        this.mirror = mirror;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        Object result;
        try {
            // A failure from acquireNextImage is wrapped as a Result.Failure rather than thrown,
            // and the next line maps it to null, so a failed acquire makes the listener return
            // quietly.
            result = imageReader.acquireNextImage();
        } catch (Throwable error) {
            result = ResultKt.createFailure(error);
        }
        Image image = (Image) (result instanceof Result.Failure ? null : result);
        if (image == null) {
            return;
        }
        // A frame from an older session, or one that arrives after the capture ended, is dropped.
        if (this.sessionId == this.camera.sessionId && this.camera.capturing) {
            // The timeout is removed before decoding starts. capturing stays true until
            // ProcessPhotoTask finishes.
            this.handler.removeCallbacks(this.timeout);
            byte[] imageBytes;
            try {
                // Only plane 0 is copied.
                ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
                imageBytes = new byte[byteBuffer.remaining()];
                byteBuffer.get(imageBytes);
            } finally {
                // Closing in finally returns the slot to the reader even if copying throws. The
                // bytes are copied first because the buffer is not valid after close.
                image.close();
            }
            new Thread(new ProcessPhotoTask(this.callback, this.camera, imageBytes, this.maxSize, this.quality, this.mirror)).start();
            return;
        }
        // Unused images must still be closed, or the reader runs out of free images.
        image.close();
    }
}
