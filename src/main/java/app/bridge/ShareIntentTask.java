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

/**
 * The untyped fields change meaning with the mode. 0 launches the file chooser, 1 shares saved
 * media titled by its file name, and any other value shares media with the given title.
 */
public final class ShareIntentTask implements Function0 {
    public final int switching_field;
    public final Object context;
    public final Object payload;
    public final Object value;
    public final Object target;

    public ShareIntentTask(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.switching_field = i;
        this.context = obj;
        this.payload = obj2;
        this.value = obj3;
        this.target = obj4;
    }

    @Override
    public final Object invoke() {
        Intent it;
        switch (this.switching_field) {
            case 0:
                MainActivity $this$runOnUi = (MainActivity) this.context;
                WebChromeClient.FileChooserParams params = (WebChromeClient.FileChooserParams) this.payload;
                ArrayList cameraIntents = (ArrayList) this.value;
                Intent pickIntent = (Intent) this.target;
                boolean z = !cameraIntents.isEmpty();
                try {
                    // When capture is requested and at least one camera intent exists, the first
                    // camera intent replaces the picker.
                    if (params.isCaptureEnabled() && z) {
                        pickIntent = (Intent) cameraIntents.get(0);
                    }
                    // Request code 42 identifies this result in the activity's result handling.
                    $this$runOnUi.startActivityForResult(pickIntent, 42);
                } catch (Exception ignored) {
                    ValueCallback it2 = $this$runOnUi.fileCallback;
                    if (it2 != null) {
                        it2.onReceiveValue(null);
                    }
                    $this$runOnUi.fileCallback = null;
                }
                break;
            case 1:
                String ct = (String) this.context;
                Uri uri = (Uri) this.payload;
                BridgeHost $this$startSavedMedia = (BridgeHost) this.value;
                it = new Intent("android.intent.action.SEND").setType(ct).putExtra("android.intent.extra.STREAM", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                $this$startSavedMedia.activity.tryStartActivity(Intent.createChooser(it, ((File) this.target).getName()), "No app can handle this action");
                break;
            default:
                String ct2 = (String) this.context;
                Uri uri2 = (Uri) this.payload;
                BridgeHost $this$shareMedia = (BridgeHost) this.value;
                it = new Intent("android.intent.action.SEND").setType(ct2).putExtra("android.intent.extra.STREAM", uri2).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                $this$shareMedia.activity.tryStartActivity(Intent.createChooser(it, (String) this.target), "No app can handle this action");
                break;
        }
        return Unit.INSTANCE;
    }
}
