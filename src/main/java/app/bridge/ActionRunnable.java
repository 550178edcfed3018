/*
 * Carries out one of seven actions, picked by kind, with target, argument and extra cast to
 * whatever that branch expects: starting a camera preview, delivering a barcode result, reading a
 * cached audio file or a batch of picked files into base64 data URLs, firing a DOM CustomEvent in
 * the WebView, stopping a page load that has not finished, and starting NFC reader mode. Results
 * go back through EventBridge.dispatchResult and sendError or through the controller's own
 * methods. The caller must pair each kind with matching objects, since a mismatch ends in a
 * ClassCastException. Checked exceptions from the JSON calls are rethrown unchecked.
 */
package app.bridge;

import android.database.Cursor;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;
import com.google.zxing.Result;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch of run(): 0 camera preview, 1 barcode result, 2 cached audio file, 3
     * picked files, 4 page event, 5 load timeout, and any other value NFC reader mode.
     */
    public final int kind;
    /**
     * Its meaning depends on kind; for kind 3 it is the list of picked Uri values, and the bridge
     * is in argument instead.
     */
    public final Object target;
    public final Object argument;
    public final Object extra;

    public ActionRunnable(Object target, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
            case 0:
                ((CameraController) this.target).startPreview((CameraDevice) this.argument, (CameraCaptureSession) this.extra);
                return;
            case 1: {
                BarcodeScanner shell = (BarcodeScanner) this.target;
                /** The scan's id, compared with pendingId to ignore a stopped scan. */
                String id = (String) this.argument;
                Result scanResult = (Result) this.extra;
                // A result for a scan that was stopped or replaced no longer matches pendingId, so
                // it is dropped with no haptic feedback and no reply.
                if (Intrinsics.areEqual(shell.pendingId, id)) {
                    View webView = shell.activity.getWebView();
                    // CONFIRM exists from API 30; older releases get LONG_PRESS.
                    Integer feedback = HapticFeedbackConstants.CONFIRM;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        feedback = null;
                    }
                    webView.performHapticFeedback(feedback != null ? feedback.intValue() : HapticFeedbackConstants.LONG_PRESS);
                    // The reply carries the decoded text and the format's enum name, such as
                    // QR_CODE.
                    shell.finishScan(new JSONObject().put("ok", true).put("text", scanResult.getText()).put("format", scanResult.getBarcodeFormat().name()));
                    return;
                }
                return;
            }
            case 2: {
                EventBridge bridge = (EventBridge) this.target;
                /** The file's path; only its name is looked up in the cache. */
                String uriString = (String) this.argument;
                /** The id of the waiting call. */
                String id = (String) this.extra;
                try {
                    // Only the last path segment is kept and resolved inside the cache directory,
                    // so /a/b/rec.m4a and rec.m4a both read cacheDir/rec.m4a.
                    final File file = new File(bridge.activity.getCacheDir(), new File(uriString).getName());
                    if (!file.isFile()) {
                        throw new IllegalStateException("not_found");
                    }
                    // 50331648 is 48 × 1024 × 1024 bytes; a larger file is refused before anything
                    // is read into memory.
                    if (file.length() > 50331648L) {
                        throw new IllegalStateException("too_large");
                    }
                    // Takes the text after the last dot, lower-cased, or an empty string when
                    // there is no dot; rec.M4A gives m4a.
                    String extension = StringsKt.substringAfterLast(file.getName(), '.', "").toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mime == null) {
                        mime = "audio/mp4";
                    }
                    // NO_WRAP keeps line breaks out of the data URL. Base64 grows
                    // data by 4/3, so a 48 MiB file becomes a 64 MiB string.
                    bridge.dispatchResult("audioFile", id, new JSONObject()
                            .put("ok", true)
                            .put("fileName", file.getName())
                            .put("path", file.getPath())
                            .put("mime", mime)
                            .put("bytes", file.length())
                            .put("dataUrl", ("data:" + mime + ";base64,") + Base64.encodeToString(FilesKt.readBytes(file), Base64.NO_WRAP)));
                    return;
                } catch (Throwable error) {
                    // Every failure, including not_found and too_large, goes back to the same call
                    // id as an error; an exception with no message is sent as error.
                    String message = error.getMessage();
                    bridge.sendError("audioFile", id, message != null ? message : "error");
                    return;
                }
            }
            case 3: {
                final EventBridge eventBridge = (EventBridge) this.argument;
                String callbackId = (String) this.extra;
                try {
                    JSONArray files = new JSONArray();
                    // Files are read one after another, and the first failure stops the loop, so
                    // the page receives a single error instead of a partial list.
                    for (Object item : (ArrayList) this.target) {
                        Uri uri = (Uri) item;
                        // These defaults stay when the provider has no row or leaves a column
                        // null; with size -1 the limit check below cannot trigger, and the file is
                        // read whatever its length.
                        String name = "file";
                        long size = -1;
                        // Asks the provider only for the display name and size columns, so index 0
                        // is the name and index 1 is the size.
                        Cursor cursor = eventBridge.activity.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    String displayName = cursor.getString(0);
                                    if (displayName != null) {
                                        name = displayName;
                                    }
                                    if (!cursor.isNull(1)) {
                                        size = cursor.getLong(1);
                                    }
                                }
                            } catch (Throwable error) {
                                // Closes the cursor without hiding the original error, which is
                                // then rethrown to the outer catch.
                                ShellUtilsKt.closeSuppressed(cursor, error);
                                throw error;
                            }
                            cursor.close();
                        }
                        // This checks the size the provider reports, while the size sent to the
                        // page is the count of bytes actually read.
                        if (size > 50331648L) {
                            throw new IllegalStateException(name + " is too large");
                        }
                        String mime = eventBridge.activity.getContentResolver().getType(uri);
                        if (mime == null) {
                            mime = "application/octet-stream";
                        }
                        InputStream input = eventBridge.activity.getContentResolver().openInputStream(uri);
                        // openInputStream may return null, and this check turns that into an
                        // exception that the outer catch reports.
                        Intrinsics.checkNotNull(input);
                        byte[] bytes;
                        try {
                            bytes = ShellUtilsKt.readStreamBytes(input);
                        } catch (Throwable error) {
                            ShellUtilsKt.closeSuppressed(input, error);
                            throw error;
                        }
                        input.close();
                        files.put(new JSONObject()
                                .put("name", name)
                                .put("mime", mime)
                                .put("size", bytes.length)
                                .put("dataUrl", "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)));
                    }
                    eventBridge.dispatchResult("filePicked", callbackId, new JSONObject().put("ok", true).put("files", files));
                } catch (Throwable error) {
                    String message = error.getMessage();
                    // Here an exception with no message is reported by its class name instead of a
                    // fixed word.
                    eventBridge.sendError("filePicked", callbackId, message != null ? message : error.getClass().getSimpleName());
                }
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) this.target;
                /** The event's name. */
                String eventName = (String) this.argument;
                /** The event's detail, already built. */
                JSONObject detail = (JSONObject) this.extra;
                // Nothing is sent when the WebView is missing or has crashed, or when the activity
                // is destroyed, so events in that state are lost.
                if (activity.webViewMissing || activity.webViewCrashed || activity.isDestroyed()) {
                    return;
                }
                // quote turns the name into a JavaScript string literal, and the detail prints as
                // JSON, which is also a valid object literal; name scan with detail {"ok":true}
                // gives window.dispatchEvent(new CustomEvent("scan",{detail:{"ok":true}})).
                activity.getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName) + ",{detail:" + detail + "}))", null);
                return;
            }
            case 5: {
                WebView webView = (WebView) this.target;
                MainActivity activity = (MainActivity) this.argument;
                String failingUrl = (String) this.extra;
                // Acts only if the page is still below 100 percent progress when this runs and the
                // activity is not finishing; a finished load makes it a no-op.
                if (webView.getProgress() < 100 && !activity.isFinishing()) {
                    webView.stopLoading();
                    activity.showErrorPage(failingUrl, "The page took too long to respond", ErrorKind.TIMEOUT);
                    return;
                }
                return;
            }
            default: {
                NfcController nfc = (NfcController) this.target;
                final String id = (String) this.argument;
                final Function1 callback = (Function1) this.extra;
                MainActivity activity = nfc.activity;
                final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
                String status = nfc.getNfcStatus();
                // When NFC is not ready or the device has no adapter, the status text itself is
                // sent as the error and reader mode is left alone.
                if (!(status.equals("ready") && adapter != null)) {
                    JSONObject unavailable = new JSONObject().put("ok", false).put("error", status);
                    Intrinsics.checkNotNullExpressionValue(unavailable, "put(...)");
                    nfc.sendEvent(id, unavailable);
                    return;
                }
                // fail("replaced") runs before the foreground check, so it is called even when
                // this request is then refused as not_in_foreground.
                nfc.fail("replaced");
                if (!activity.resumed) {
                    JSONObject notForeground = new JSONObject().put("ok", false).put("error", "not_in_foreground");
                    Intrinsics.checkNotNullExpressionValue(notForeground, "put(...)");
                    nfc.sendEvent(id, notForeground);
                    return;
                } else {
                    // Each start gets the next session number, which the tag callback receives
                    // together with the id and the result callback.
                    int sessionId = nfc.sessionId + 1;
                    nfc.sessionId = sessionId;
                    try {
                        // Polls for NFC-A, NFC-B, NFC-F, NFC-V and NFC Barcode tags, with no extra
                        // options Bundle.
                        adapter.enableReaderMode(activity, new NfcTagCallback(callback, nfc, sessionId, id), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                                | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE, null);
                        // readerActive and pendingId are set only after enableReaderMode returns;
                        // if it throws, the exception's class name is sent as the error instead.
                        nfc.readerActive = true;
                        nfc.pendingId = id;
                        return;
                    } catch (Exception e) {
                        JSONObject failure = new JSONObject().put("ok", false).put("error", e.getClass().getSimpleName());
                        Intrinsics.checkNotNullExpressionValue(failure, "put(...)");
                        nfc.sendEvent(id, failure);
                        return;
                    }
                }
            }
            }
        } catch (Throwable e) {
            // The JSON calls throw the checked JSONException, which run() cannot declare, so
            // sneakyThrow passes such a throwable on unchanged.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
