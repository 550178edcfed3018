package app.bridge;

import android.content.Intent;

import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Permission-result handler. step selects one of three actions and how the four fields are cast.
 */
public final class MultiStepCallback implements Function1 {
    public final int step;
    public final Object target;
    public final Serializable payload;
    public final Object extra;
    public final Object data;

    public MultiStepCallback(Object target, Serializable payload, Object extra, Object data, int step) {
        this.step = step;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.data = data;
    }

    @Override
    public final Object invoke(Object grantedObj) {
        try {
            switch (this.step) {
                case 0:
                    DeviceBridge target = (DeviceBridge) this.target;
                    String str = (String) this.payload;
                    String str2 = (String) this.extra;
                    String str3 = (String) this.data;
                    // Gallery work runs on a new thread. A denial reports "permission_denied" to
                    // the page.
                    if ((Boolean) grantedObj) {
                        new Thread(new GallerySaveTask(str3, str2, target, str, 0)).start();
                    } else {
                        target.sendError("gallery", str, "permission_denied");
                    }
                    return Unit.INSTANCE;
                case 1:
                    Intent act = (Intent) this.target;
                    ArrayList finalTargets = (ArrayList) this.payload;
                    MainActivity mainActivity = (MainActivity) this.extra;
                    ShareIntentTask onComplete = (ShareIntentTask) this.data;
                    boolean booleanValue = ((Boolean) grantedObj).booleanValue();
                    Set hostingDomains = MainActivity.hostingDomains;
                    // Without camera permission the chooser is shown without the capture options.
                    if (!booleanValue) {
                        act.removeExtra("android.intent.extra.INITIAL_INTENTS");
                        finalTargets.clear();
                        mainActivity.cameraUri = null;
                    }
                    // The chooser continues whether or not the permission was granted.
                    onComplete.invoke();
                    return Unit.INSTANCE;
                default:
                    String savedLocation = null;
                    WebBridge target2 = (WebBridge) this.target;
                    String name = (String) this.payload;
                    String mime = (String) this.extra;
                    byte[] data = (byte[]) this.data;
                    ((Boolean) grantedObj).getClass();
                    try {
                        // A failed save yields ok false and an empty location in the "fhta:saved"
                        // event.
                        savedLocation = ShellUtilsKt.saveFileWithFallback(target2.activity, name, mime, data);
                    } catch (Exception e) {
                    }
                    String location = savedLocation;
                    JSONObject saved = new JSONObject().put("name", name).put("ok", savedLocation != null).put("location", location == null ? "" : location);
                    target2.activity.dispatchEvent("fhta:saved", saved);
                    target2.runOnUiThread(new ShareActionTask(target2, savedLocation, name, 4));
                    return Unit.INSTANCE;
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
