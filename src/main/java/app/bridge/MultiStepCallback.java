/*
 * Continues one of three flows after a permission result, chosen by step, by casting its four
 * captured objects to the types that step expects. Step 0 saves an image to the gallery on a new
 * thread, or sends permission_denied. Step 1 strips the camera options from a chooser when
 * permission was denied, then runs the completion task. Any other step saves a file, dispatches a
 * saved event to the page with the outcome, and queues a follow-up on the UI thread.
 */
package app.bridge;

import android.content.Intent;

import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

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
            // Each case assumes the constructor arguments match its layout. A mismatch throws
            // ClassCastException, which leaves through rethrow unchanged.
            switch (this.step) {
                case 0:
                    DeviceBridge deviceBridge = (DeviceBridge) this.target;
                    String callbackId = (String) this.payload;
                    String imageName = (String) this.extra;
                    String imageData = (String) this.data;
                    if ((Boolean) grantedObj) {
                        // The save runs on a newly started thread, so invoke returns without
                        // waiting for it.
                        new Thread(new GallerySaveTask(imageData, imageName, deviceBridge, callbackId, 0)).start();
                    } else {
                        deviceBridge.sendError("gallery", callbackId, "permission_denied");
                    }
                    return Unit.INSTANCE;
                case 1:
                    Intent chooser = (Intent) this.target;
                    ArrayList finalTargets = (ArrayList) this.payload;
                    MainActivity mainActivity = (MainActivity) this.extra;
                    ShareIntentTask onComplete = (ShareIntentTask) this.data;
                    boolean granted = ((Boolean) grantedObj).booleanValue();
                    // Without camera permission the chooser is shown without the capture options.
                    if (!granted) {
                        chooser.removeExtra("android.intent.extra.INITIAL_INTENTS");
                        // The list is cleared in place, so anything else holding the same list
                        // sees it empty. cameraUri is reset along with it.
                        finalTargets.clear();
                        mainActivity.cameraUri = null;
                    }
                    // onComplete runs whether or not permission was granted.
                    onComplete.invoke();
                    return Unit.INSTANCE;
                default:
                    String savedLocation = null;
                    WebBridge webBridge = (WebBridge) this.target;
                    String name = (String) this.payload;
                    String mime = (String) this.extra;
                    byte[] data = (byte[]) this.data;
                    // The grant value must be non-null, but its value does not change the save
                    // attempt.
                    Objects.requireNonNull((Boolean) grantedObj);
                    try {
                        // A save that throws leaves savedLocation null, and that is reported as
                        // not ok.
                        savedLocation = ShellUtilsKt.saveFileWithFallback(webBridge.activity, name, mime, data);
                    } catch (Exception e) {
                    }
                    // Example: a failed save of a.pdf gives name a.pdf, ok false and an empty
                    // location string.
                    JSONObject saved = new JSONObject().put("name", name).put("ok", savedLocation != null).put("location", savedLocation == null ? "" : savedLocation);
                    webBridge.activity.dispatchEvent("fhta:saved", saved);
                    webBridge.runOnUiThread(new ShareActionTask(webBridge, savedLocation, name, 4));
                    return Unit.INSTANCE;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
