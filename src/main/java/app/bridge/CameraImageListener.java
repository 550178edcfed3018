package app.bridge;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import java.nio.ByteBuffer;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function2;

/**
 * Handles one still-capture image: it cancels the timeout, copies the first plane, and decodes on
 * a background thread.
 */
public final class CameraImageListener implements ImageReader.OnImageAvailableListener {
    public final CameraController owner;
    public final int requestId;
    public final Handler handler;
    public final DeferredCallback task;
    public final Function2 callback;
    public final int width;
    public final int height;
    public final boolean mirror;

    public CameraImageListener(CameraController cameraController, int requestId, Handler handler, DeferredCallback deferredCallback, Function2 callback, int width, int height, boolean mirror) {
        this.owner = cameraController;
        this.requestId = requestId;
        this.handler = handler;
        this.task = deferredCallback;
        this.callback = callback;
        this.width = width;
        this.height = height;
        this.mirror = mirror;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        CameraController cameraController = this.owner;
        int requestId = this.requestId;
        Handler handler = this.handler;
        DeferredCallback deferredCallback = this.task;
        Function2 callback = this.callback;
        int width = this.width;
        int height = this.height;
        boolean mirror = this.mirror;
        Object result;
        try {
            // A failing acquireNextImage is treated like no image, and the listener just returns.
            result = imageReader.acquireNextImage();
        } catch (Throwable error) {
            result = ResultKt.createFailure(error);
        }
        Image image = (Image) (result instanceof Result.Failure ? null : result);
        if (image == null) {
            return;
        }
        // Images from another session, or arriving after capturing was cleared, are closed
        // unprocessed.
        if (requestId == cameraController.sessionId && cameraController.capturing) {
            // The timeout is removed before decoding starts. capturing stays true until
            // ProcessPhotoTask finishes.
            handler.removeCallbacks(deferredCallback);
            byte[] imageBytes;
            try {
                ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
                // Bytes are copied out before close, because the plane buffer belongs to the
                // Image.
                imageBytes = new byte[byteBuffer.remaining()];
                byteBuffer.get(imageBytes);
            } finally {
                image.close();
            }
            new Thread(new ProcessPhotoTask(callback, cameraController, imageBytes, width, height, mirror)).start();
            return;
        }
        image.close();
    }
}
