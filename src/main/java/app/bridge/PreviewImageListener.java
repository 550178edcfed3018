/*
 * Feeds camera preview frames to the controller's ImageSink at a limited rate. Each available
 * image is taken with acquireLatestImage. When a sink is set and at least delayMillis have passed
 * since the last frame sent, the first plane's bytes are copied into a reused array and passed on
 * with the width, height and row stride. The image is closed in every case, and exceptions while
 * copying are dropped.
 */
package app.bridge;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import kotlin.Result;
import kotlin.ResultKt;

import scanner.ImageSink;

public final class PreviewImageListener implements ImageReader.OnImageAvailableListener {
    public final CameraController camera;

    public PreviewImageListener(ImageReader imageReader, CameraController cameraController) {
        this.camera = cameraController;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        Object acquired;
        try {
            acquired = imageReader.acquireLatestImage();
        } catch (Throwable e) {
            acquired = ResultKt.createFailure(e);
        }
        Image image = acquired instanceof Result.Failure ? null : (Image) acquired;
        if (image != null) {
            try {
                long now = SystemClock.elapsedRealtime();
                ImageSink imageSink = this.camera.imageSink;
                // With delayMillis at 200 and the last frame sent at 1000 ms, a frame at 1150 ms
                // is skipped and one at 1200 ms is sent.
                if (imageSink != null && now - this.camera.timestamp >= this.camera.delayMillis) {
                    this.camera.timestamp = now;
                    Image.Plane plane = image.getPlanes()[0];
                    ByteBuffer buffer = plane.getBuffer();
                    /** The byte count of the image's first plane. */
                    int remaining = buffer.remaining();
                    byte[] bytes = this.camera.pendingData;
                    if (bytes != null && bytes.length == remaining) {
                        bytes = this.camera.pendingData;
                    } else {
                        /** Reallocated only when the size changes. */
                        bytes = new byte[remaining];
                        this.camera.pendingData = bytes;
                    }
                    buffer.get(bytes);
                    imageSink.onFrame(bytes, image.getWidth(), image.getHeight(), plane.getRowStride());
                }
            } catch (Exception unused) {
            } finally {
                // Closing skipped frames as well frees the reader's slots for the images that
                // follow.
                image.close();
            }
        }
    }
}
