package app.bridge;

import android.net.Uri;
import android.util.Base64;

import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;

import java.io.FileNotFoundException;
import java.io.InputStream;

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
    public final String mimeType;

    /**
     * The two constructors differ only in argument order. (source, activity, fileName, mimeType)
     * selects mode 0, and (source, mimeType, activity, fileName) selects mode 1.
     */
    public ResourceLoader(String source, MainActivity activity, String fileName, String mimeType) {
        this.mode = 0;
        this.source = source;
        this.activity = activity;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    public ResourceLoader(String source, String mimeType, MainActivity activity, String fileName) {
        this.mode = 1;
        this.source = source;
        this.mimeType = mimeType;
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override public void run() {
        switch (mode) {
            case 0:
                String savedUri = null;
                String payload = this.source;
                try {
                    byte[] data;
                    // The base64 path is taken when the text before the first comma ends with
                    // ";base64", matched case-sensitively. With no comma, the whole string is
                    // tested.
                    if (StringsKt.endsWith(StringsKt.substringBefore(payload, ',', payload), ";base64", false)) {
                        if (StringsKt.startsWith(payload, "data:", false)) {
                            // The header is stripped only when the payload starts with "data:".
                            payload = StringsKt.substringAfter(payload, ',', payload);
                        }
                        // Reject payloads over 48 MB (decoded) before decoding them.
                        if (payload.length() / 4 * 3 > 50331648) throw new IllegalArgumentException("File too large (max 48 MB)");
                        try {
                            data = Base64.decode(payload, Base64.DEFAULT);
                        } catch (OutOfMemoryError oom) {
                            throw new IllegalArgumentException("Not enough memory for this file");
                        }
                    } else {
                        // Non-base64 payloads are percent-decoded and stored as UTF-8 text.
                        data = Uri.decode(StringsKt.substringAfter(payload, ',', payload)).getBytes(Charsets.UTF_8);
                    }
                    savedUri = ShellUtilsKt.saveFileWithFallback(activity, fileName, mimeType, data);
                } catch (Throwable ignored) {}
                // The notifier always runs on the UI thread, with a null URI when saving failed.
                activity.runOnUiThread(new SaveResultNotifier(activity, savedUri, fileName, 0));
                return;
            default:
                String savedAssetUri = null;
                String path = Uri.parse(source).getPath();
                String decodedUrl = Uri.decode(path == null ? "" : path);
                // The decoded path, without its leading slash, is read from under "www/", as
                // interceptRequest serves it.
                String assetPath = StringsKt.substringAfter(decodedUrl, '/', decodedUrl);
                // A non-blank mimeType is passed on as the MIME type. Otherwise the type is
                // derived from the asset name.
                String mime = mimeType == null || StringsKt.isBlank(mimeType) ? MainActivity.mimeTypeFor(assetPath) : mimeType;
                try {
                    // This check runs after percent-decoding, so an encoded ".." is rejected too.
                    if (StringsKt.contains(assetPath, "..", false)) throw new FileNotFoundException(assetPath);
                    InputStream asset = activity.openAsset("www/" + assetPath);
                    if (asset == null) throw new FileNotFoundException(assetPath);
                    try {
                        savedAssetUri = ShellUtilsKt.saveFileWithFallback(activity, fileName, mime, ShellUtilsKt.readStreamBytes(asset));
                    } catch (Throwable readError) {
                        // The stream is closed on failure, with any close error attached as
                        // suppressed, before the read error is rethrown.
                        ShellUtilsKt.closeSuppressed(asset, readError);
                        throw readError;
                    }
                    asset.close();
                } catch (Throwable ignored) {
                    savedAssetUri = null;
                }
                activity.runOnUiThread(new SaveResultNotifier(activity, savedAssetUri, fileName, 1));
                return;
        }
    }
}
