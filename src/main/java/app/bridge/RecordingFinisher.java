package app.bridge;

import android.util.Base64;

import java.io.File;

import kotlin.io.FilesKt;

import org.json.JSONObject;

/**
 * Reads a finished recording and sends it back as a base64 data URL, or an error. The file is
 * deleted afterwards unless it is to be kept.
 */
public final class RecordingFinisher implements Runnable {
    /**
     * file is read whole into memory and is deleted in the finally block of run unless keepFile is
     * true.
     */
    public final File file;
    public final DeviceBridge bridge;
    public final String callbackId;
    public final boolean interrupted;
    public final boolean keepFile;

    public RecordingFinisher(File file, DeviceBridge bridge, String callbackId, boolean interrupted, boolean keepFile) {
        this.file = file;
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.interrupted = interrupted;
        this.keepFile = keepFile;
    }

    /**
     * Exactly one of dispatchResult or sendError is called. The file is deleted afterwards on
     * either path unless keepFile is set.
     */
    @Override public void run() {
        try {
            // 48 MB limit
            if (file.length() > 50331648L) throw new IllegalStateException("Recording too large");
            // The size check runs before the file is read, so an oversized file is never loaded.
            // Base64 adds a third: a 48 MB file becomes a string of about 64 MB.
            String b64 = Base64.encodeToString(FilesKt.readBytes(file), Base64.NO_WRAP);
            JSONObject r = new JSONObject()
                    .put("ok", true)
                    .put("status", "stopped")
                    .put("mime", "audio/mp4")
                    .put("bytes", file.length())
                    .put("dataUrl", "data:audio/mp4;base64," + b64)
                    .put("interrupted", interrupted)
                    .put("fileName", file.getName())
                    // The path is only exposed when the file is kept.
                    .put("path", keepFile ? file.getPath() : "");
            bridge.dispatchResult("recording", callbackId, r);
        } catch (Throwable t) {
            // Exceptions without a message still send the non-null text "error".
            String msg = t.getMessage();
            bridge.sendError("recording", callbackId, msg == null ? "error" : msg);
        } finally {
            // The return value of delete is ignored, so a failed delete goes unreported.
            if (!keepFile) file.delete();
        }
    }
}
