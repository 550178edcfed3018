/*
 * Starts one of three activities picked by kind: the WebView file chooser for MainActivity, or a
 * send chooser for a content URI whose title comes either from a file name or from a given string.
 * context, payload, value and target change type with kind, and a mismatch throws
 * ClassCastException at the cast.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.garvora.shell.MainActivity;

import java.io.File;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ShareIntentTask implements Function0 {
    public final int kind;
    public final Object context;
    public final Object payload;
    public final Object value;
    public final Object target;

    public ShareIntentTask(Object context, Object payload, Object value, Object target, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
        this.value = value;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        Intent share;
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.context;
                WebChromeClient.FileChooserParams params = (WebChromeClient.FileChooserParams) this.payload;
                ArrayList cameraIntents = (ArrayList) this.value;
                Intent pickIntent = (Intent) this.target;
                boolean hasCameraIntent = !cameraIntents.isEmpty();
                try {
                    // When capture is enabled and a camera intent exists, the first camera intent
                    // replaces the picker; either way the result comes back under request code 42.
                    if (params.isCaptureEnabled() && hasCameraIntent) {
                        pickIntent = (Intent) cameraIntents.get(0);
                    }
                    activity.startActivityForResult(pickIntent, 42);
                } catch (Exception ignored) {
                    ValueCallback callback = activity.fileCallback;
                    if (callback != null) {
                        callback.onReceiveValue(null);
                    }
                    activity.fileCallback = null;
                }
                break;
            case 1:
                // Here context is the MIME type and payload the shared URI; the read grant lets
                // the receiving app open that URI.
                share = new Intent("android.intent.action.SEND").setType((String) this.context).putExtra("android.intent.extra.STREAM", (Uri) this.payload).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ((BridgeHost) this.value).activity.tryStartActivity(Intent.createChooser(share, ((File) this.target).getName()), "No app can handle this action");
                break;
            default:
                share = new Intent("android.intent.action.SEND").setType((String) this.context).putExtra("android.intent.extra.STREAM", (Uri) this.payload).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ((BridgeHost) this.value).activity.tryStartActivity(Intent.createChooser(share, (String) this.target), "No app can handle this action");
                break;
        }
        return Unit.INSTANCE;
    }
}
