package app.bridge;

import android.net.Uri;
import android.util.Base64;

import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Set;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Saves a data URL (mode 0) or a bundled asset under {@code www/} (mode 1) to storage and
 * reports the result on the UI thread.
 */
public final class ResourceLoader implements Runnable {
    public final int mode;
    public final String source;   // data URL (mode 0) or asset URL (mode 1)
    public final MainActivity activity;
    public final String fileName;
    public final String callbackId;

    /**
     * The two constructors differ only in argument order. (source, activity, fileName, callbackId)
     * selects mode 0, and (source, fileName, activity, callbackId) selects mode 1.
     */
    public ResourceLoader(String source, MainActivity activity, String fileName, String callbackId) {
        this.mode = 0;
        this.source = source;
        this.activity = activity;
        this.fileName = fileName;
        this.callbackId = callbackId;
    }

    public ResourceLoader(String source, String fileName, MainActivity activity, String callbackId) {
        this.mode = 1;
        this.source = source;
        this.fileName = fileName;
        this.activity = activity;
        this.callbackId = callbackId;
    }

    @Override public void run() {
        switch (mode) {
            case 0:
                Set<String> set0 = MainActivity.hostingDomains;
                MainActivity activity0 = this.activity;
                String fileName0 = this.fileName;
                String savedUri0 = null;
                String payload0 = this.source;
                try {
                    byte[] data;
                    // The base64 path is taken when the text before the first comma ends with
                    // ";base64", matched case-sensitively. With no comma, the whole string is
                    // tested.
                    if (StringsKt.endsWith(StringsKt.substringBefore(payload0, ',', payload0), ";base64", false)) {
                        if (StringsKt.startsWith(payload0, "data:", false)) {
                            // The header is stripped only when the payload starts with "data:".
                            payload0 = StringsKt.substringAfter(payload0, ',', payload0);
                        }
                        // Reject payloads over 48 MB (decoded) before decoding them.
                        if (payload0.length() / 4 * 3 > 50331648) throw new IllegalArgumentException("File too large (max 48 MB)");
                        try {
                            data = Base64.decode(payload0, Base64.DEFAULT);
                        } catch (OutOfMemoryError oom) {
                            throw new IllegalArgumentException("Not enough memory for this file");
                        }
                    } else {
                        // Non-base64 payloads are percent-decoded and stored as UTF-8 text.
                        data = Uri.decode(StringsKt.substringAfter(payload0, ',', payload0)).getBytes(Charsets.UTF_8);
                    }
                    savedUri0 = ShellUtilsKt.saveFileWithFallback(activity0, fileName0, callbackId, data);
                } catch (Throwable ignored) {}
                // The notifier always runs on the UI thread, with a null URI when saving failed.
                activity0.runOnUiThread(new SaveResultNotifier(activity0, savedUri0, fileName0, 0));
                return;
            default:
                Set<String> set = MainActivity.hostingDomains;
                MainActivity activity = this.activity;
                String savePath = this.fileName;
                String callbackId = this.callbackId;
                String fileName = this.source;
                String savedUri = null;
                String path = Uri.parse(fileName).getPath();
                String decodedUrl = Uri.decode(path == null ? "" : path);
                // The decoded path, without its leading slash, is read from under "www/", as
                // interceptRequest serves it.
                String assetPath = StringsKt.substringAfter(decodedUrl, '/', decodedUrl);
                // A non-blank fileName field is passed on as the MIME type. Otherwise the type is
                // derived from the asset name.
                String mime = savePath == null || StringsKt.isBlank(savePath) ? MainActivity.mimeTypeFor(assetPath) : savePath;
                try {
                    // This check runs after percent-decoding, so an encoded ".." is rejected too.
                    if (StringsKt.contains(assetPath, "..", false)) throw new FileNotFoundException(assetPath);
                    InputStream asset = activity.openAsset("www/" + assetPath);
                    if (asset == null) throw new FileNotFoundException(assetPath);
                    try {
                        savedUri = ShellUtilsKt.saveFileWithFallback(activity, callbackId, mime, ShellUtilsKt.readStreamBytes(asset));
                    } catch (Throwable readError) {
                        // The stream is closed on failure, with any close error attached as
                        // suppressed, before the read error is rethrown.
                        ShellUtilsKt.closeSuppressed(asset, readError);
                        throw readError;
                    }
                    asset.close();
                } catch (Throwable ignored) {
                    savedUri = null;
                }
                // Mode 1 passes callbackId where mode 0 passes the file name.
                activity.runOnUiThread(new SaveResultNotifier(activity, savedUri, callbackId, 1));
                return;
        }
    }
}
