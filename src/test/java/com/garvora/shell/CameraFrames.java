/*
 * Replaces ImageReader's native side under Robolectric so the app's camera readers receive frames
 * drawn from a picture. nativeGetSurface and close keep a static list of readers whose surface has
 * been requested. feed copies that list, builds a frame for each reader in its size and format,
 * queues it on the reader's shadow and calls the reader's listener, through its executor when it
 * has one, waiting up to five seconds for each. The acquire methods then hand the queued frames to
 * the app. Frames and planes are small Image implementations backed by arrays.
 */
package com.garvora.shell;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN: the camera's image stream. Under Robolectric no camera fills an ImageReader, so this shadow
 * (Robolectric's own ImageReader shadow plus a queue) hands the app's readers the frames the launcher's
 * {@code frame FILE} makes from a picture: the picture is fitted, centred on white, into the reader's size; a
 * YUV_420_888 reader gets its luminance (rows padded to 64 bytes, as camera buffers often are) with flat
 * chroma planes, and a JPEG reader (a still capture) gets it as a JPEG. Every open reader that has a listener
 * gets one frame, through that listener on the reader's own thread.
 */
@Implements(ImageReader.class)
public class CameraFrames extends ShadowImageReader {
    /**
     * Readers whose surface has been requested and that are not yet closed. The list is shared by
     * every shadow and thread, so every access holds its lock.
     */
    private static final List<ImageReader> open = new ArrayList<>();

    @RealObject private ImageReader reader;
    /**
     * Frames fed but not yet acquired. The queue is concurrent because feed adds from the test
     * thread while the app acquires on its own.
     */
    private final Queue<Image> queued = new ConcurrentLinkedQueue<>();

    @Override
    @Implementation
    protected Surface nativeGetSurface() {
        synchronized (open) {
            // A reader whose surface is requested again is still listed only once.
            if (!open.contains(reader)) open.add(reader);
        }
        return super.nativeGetSurface();
    }

    @Override
    @Implementation
    protected void close() {
        synchronized (open) {
            open.remove(reader);
        }
        super.close();
    }

    @Implementation
    protected Image acquireLatestImage() {
        // Drains the queue and keeps only the newest frame, closing each older one. Returns null
        // when nothing is queued.
        Image latest = null;
        for (Image next; (next = queued.poll()) != null; latest = next) {
            if (latest != null) latest.close();
        }
        return latest;
    }

    @Implementation
    protected Image acquireNextImage() {
        return queued.poll();
    }

    /** Hands every open reader with a listener one frame of the picture; returns how many got one. */
    static int feed(BufferedImage picture) throws Exception {
        List<ImageReader> readers;
        synchronized (open) {
            // Works on a copy so the lock is not held while listeners run. A listener closing its
            // reader takes the same lock on its own thread and would otherwise block until the
            // five-second wait ran out.
            readers = new ArrayList<>(open);
        }
        int fed = 0;
        for (ImageReader r : readers) {
            // The listener and its executor are read from ImageReader's private fields by
            // reflection. Readers without a listener get no frame.
            ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(r, "mListener");
            Executor executor = ReflectionHelpers.getField(r, "mListenerExecutor");
            if (listener == null) continue;
            CameraFrames shadow = org.robolectric.shadow.api.Shadow.extract(r);
            shadow.queued.add(frame(picture, r.getWidth(), r.getHeight(), r.getImageFormat()));
            CountDownLatch done = new CountDownLatch(1);
            Runnable deliver = () -> {
                try {
                    listener.onImageAvailable(r);
                } finally {
                    done.countDown();
                }
            };
            // Without an executor the listener runs right here, on the calling thread.
            if (executor != null) executor.execute(deliver);
            else deliver.run();
            // A listener still running after five seconds is no longer waited for, yet its reader
            // still counts as fed.
            done.await(5, TimeUnit.SECONDS);
            fed++;
        }
        return fed;
    }

    private static Image frame(BufferedImage picture, int width, int height, int format) throws Exception {
        BufferedImage fitted = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = fitted.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        // Fits the whole picture keeping its aspect ratio. For example, a 200x100 picture in a
        // 1440x1080 reader scales by min(7.2, 10.8) = 7.2 to 1440x720 and is drawn at (0, 180) on
        // white.
        double scale = Math.min((double) width / picture.getWidth(), (double) height / picture.getHeight());
        int w = (int) (picture.getWidth() * scale), h = (int) (picture.getHeight() * scale);
        g.drawImage(picture, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
        // A still gets the fitted picture as one JPEG plane. Its strides are zero because
        // compressed data has no rows.
        if (format == ImageFormat.JPEG) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(fitted, "jpg", jpeg);
            return new Frame(format, width, height, new Plane(ByteBuffer.wrap(jpeg.toByteArray()), 0, 0));
        }
        // Row stride is the width rounded up to a multiple of 64: 1440 becomes 1472, so each row
        // ends in 32 unused bytes.
        int stride = (width + 63) / 64 * 64;
        byte[] luma = new byte[stride * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = fitted.getRGB(x, y);
                // BT.601 luma with integer weights summing to 1000, so white gives 255 and black
                // gives 0.
                luma[y * stride + x] = (byte) ((299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000);
            }
        }
        // Chroma planes are interleaved, with pixel stride 2, and sized to end on their last
        // sample. For 1440x1080 that is 1472 x 539 + 1439 = 794847 bytes. Every value is 128,
        // neutral chroma, so the frame's colour is grey.
        byte[] chroma = new byte[stride * (height / 2 - 1) + width - 1];
        Arrays.fill(chroma, (byte) 128);
        // The V plane gets its own copy, so the two buffers never share contents or position.
        return new Frame(format, width, height, new Plane(ByteBuffer.wrap(luma), stride, 1),
                new Plane(ByteBuffer.wrap(chroma), stride, 2), new Plane(ByteBuffer.wrap(chroma.clone()), stride, 2));
    }

    /**
     * An Image whose close does nothing. Its timestamp is taken when it is built.
     */
    private static final class Frame extends Image {
        private final int format, width, height;
        private final Image.Plane[] planes;
        private final long timestamp = System.nanoTime();

        Frame(int format, int width, int height, Image.Plane... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Image.Plane[] getPlanes() { return planes; }
        @Override public void close() {}
    }

    private static final class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride, pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
