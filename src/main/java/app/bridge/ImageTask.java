/*
 * Runs one of two image jobs, chosen by which constructor built it. Mode 0 compresses a captured
 * photo file, reports it under "camera" with the requested facing added, and deletes the file
 * afterwards. Mode 1 decodes a Base64 string or data URL, rejects oversized or non-image input,
 * and reports the re-encoded bitmap under "compress". Failures are sent to the bridge's error path
 * instead of its result path.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;

import kotlin.text.StringsKt;

public final class ImageTask implements Runnable {

    /**
     * 0 for the photo-file job and any other value for the Base64 job; only the constructors set
     * it.
     */
    public final int which;
    public final DeviceBridge sink;
    /**
     * Holds a File in mode 0 and the callback id String in mode 1; data holds the other of the
     * two.
     */
    public final Object target;
    public final String data;
    public final int maxSize;
    public final int quality;
    /** Mode 0: the camera facing the photo was asked with, sent back with it. */
    public final String facing;

    public ImageTask(int maxSize, int quality, DeviceBridge bridge, File file, String callbackId, String facing) {
        this.facing = facing;
        this.which = 0;
        this.sink = bridge;
        this.data = callbackId;
        this.target = file;
        this.maxSize = maxSize;
        this.quality = quality;
    }

    public ImageTask(String base64, DeviceBridge bridge, String callbackId, int maxSize, int quality) {
        this.which = 1;
        this.data = base64;
        this.sink = bridge;
        this.target = callbackId;
        this.maxSize = maxSize;
        this.quality = quality;
        this.facing = null;
    }

    @Override
    public final void run() {
        switch (this.which) {
            case 0: {
                DeviceBridge bridge = this.sink;
                String callbackId = this.data;
                File file = (File) this.target;
                try {
                    org.json.JSONObject encoded = DeviceBridge.compressFile(file, maxSize, quality);
                    bridge.dispatchResult("camera", callbackId, encoded.put("facing", this.facing));
                } catch (Throwable error) {
                    // If sending the error itself throws, the file is deleted before rethrowing,
                    // so the photo is still removed on that path too.
                    try {
                        bridge.sendError("camera", callbackId, error.getClass().getSimpleName());
                    } catch (Throwable sendFailure) {
                        file.delete();
                        throw sendFailure;
                    }
                }
                // Reached after either a dispatched result or a sent error, so the photo file is
                // deleted once the outcome has been reported.
                file.delete();
                return;
            }
            default: {
                DeviceBridge bridge = this.sink;
                String base64 = this.data;
                String callbackId = (String) this.target;
                Bitmap bitmap;
                try {
                    // A data URL keeps only the text after its first comma, which is the Base64
                    // payload.
                    if (StringsKt.startsWith(base64, "data:", false)) {
                        base64 = StringsKt.substringAfter(base64, ',', base64);
                    }
                    // Decoded size is roughly three quarters of the Base64 length
                    if ((base64.length() / 4) * 3 > 50331648) {
                        throw new IllegalArgumentException("File too large (max 48 MB)");
                    }
                    byte[] decoded;
                    try {
                        decoded = Base64.decode(base64, Base64.DEFAULT);
                    } catch (OutOfMemoryError unused) {
                        throw new IllegalArgumentException("Not enough memory for this file");
                    }
                    bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                    // decodeByteArray returns null for bytes it cannot read as an image.
                    if (bitmap == null) {
                        throw new IllegalStateException("Not an image");
                    }
                } catch (Throwable error) {
                    // The error's message is sent, or its class name when it has none, and the
                    // task ends without a result.
                    String message = error.getMessage();
                    bridge.sendError("compress", callbackId, message == null ? error.getClass().getSimpleName() : message);
                    return;
                }
                try {
                    // A maxSize of zero or below falls back to 1280; encoding errors are reported
                    // in the same way as decoding errors.
                    bridge.dispatchResult("compress", callbackId, DeviceBridge.encodeBitmap(bitmap, maxSize > 0 ? maxSize : 1280, quality));
                    return;
                } catch (Throwable error) {
                    String message = error.getMessage();
                    bridge.sendError("compress", callbackId, message == null ? error.getClass().getSimpleName() : message);
                    return;
                }
            }
        }
    }
}
