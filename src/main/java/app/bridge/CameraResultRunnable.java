/*
 * Runs one of two jobs, chosen by which constructor made it. A non-null capture marks the
 * photo-capture shape, and run answers it and returns. The four-argument shape resolves a WebView
 * PermissionRequest. Each constructor leaves the other shape's fields null, so run must test
 * capture before touching the permission fields.
 */
package app.bridge;

import android.webkit.PermissionRequest;

import com.garvora.shell.MainActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page's camera or microphone request from an internal origin: asks for the Android permissions
 * behind the granted resources, then grants or denies the request (PermissionCallbackTask 2). A
 * request that needs no Android permission (PROTECTED_MEDIA_ID alone) is granted at once.
 */
public final class CameraResultRunnable implements Runnable {
    public final MainActivity activity;
    public final ArrayList<String> permissions;
    public final PermissionRequest request;
    public final ArrayList<String> resources;
    // The second shape (CameraResultRelay kind 2): an in-app photo capture's picture or error,
    // handed on the UI thread to the capture's closer.
    public final PendingResult capture;
    public final DataUrlHolder image;
    public final CameraController camera;
    public final String error;

    public CameraResultRunnable(MainActivity activity, ArrayList<String> permissions, PermissionRequest request, ArrayList<String> resources) {
        this.activity = activity;
        this.permissions = permissions;
        this.request = request;
        this.resources = resources;
        this.capture = null;
        this.image = null;
        this.camera = null;
        this.error = null;
    }

    public CameraResultRunnable(PendingResult capture, DataUrlHolder image, CameraController camera, String error) {
        this.activity = null;
        this.permissions = null;
        this.request = null;
        this.resources = null;
        this.capture = capture;
        this.image = image;
        this.camera = camera;
        this.error = error;
    }

    @Override
    public final void run() {
        if (this.capture != null) {
            try {
                // camera is read only when image is non-null; an error reply without a message
                // uses "capture_failed".
                this.capture.accept(this.image != null
                        ? new JSONObject().put("ok", true).put("dataUrl", this.image.dataUrl).put("width", this.image.width)
                                .put("height", this.image.height).put("facing", this.camera.frontFacing ? "front" : "back")
                        : new JSONObject().put("ok", false).put("error", this.error == null ? "capture_failed" : this.error));
            } catch (JSONException e) {
                // run cannot throw checked exceptions, so the JSONException is wrapped in an
                // unchecked one.
                throw new IllegalStateException(e);
            }
            return;
        }
        if (this.permissions.isEmpty()) {
            this.request.grant(this.resources.toArray(new String[0]));
            return;
        }
        this.activity.requestPermissions(this.permissions.toArray(new String[0]), false,
                new PermissionCallbackTask(this.request, this.resources, 2));
    }
}
