/*
 * Builds the "permissions" result. asked maps each page-facing name to the Android permissions it
 * stands for, and each name is checked against the activity's current grants.
 */
package app.bridge;

import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers requestPermissions (kind 0): for each name the page asked, true when it maps to at least
 * one permission the app declares and all of those are granted. Runs at once when nothing needs a
 * prompt, or again (invoke()) once the prompt is answered.
 */
public final class PermissionCallback implements Function0 {
    public final LinkedHashMap asked;
    public final EventBridge bridge;
    public final String callbackId;
    public final int kind;

    public PermissionCallback(LinkedHashMap asked, EventBridge bridge, String callbackId, int kind) {
        this.asked = asked;
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            JSONObject results = new JSONObject();
            for (Object item : this.asked.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                List permissions = (List) entry.getValue();
                // An empty list starts false and stays false. For example, [CAMERA] granted gives
                // true, and [A, B] with B denied gives false.
                boolean granted = !permissions.isEmpty();
                for (Object permission : permissions) {
                    // Every permission is checked. The check reads the current grant state, so a
                    // call made after the prompt reflects the user's answer.
                    granted &= this.bridge.activity.checkSelfPermission((String) permission) == PackageManager.PERMISSION_GRANTED;
                }
                results.put((String) entry.getKey(), granted);
            }
            this.bridge.dispatchResult("permissions", this.callbackId, new JSONObject().put("ok", true).put("results", results));
        } catch (JSONException e) {
            // Rethrown unchecked, because invoke cannot declare a checked exception.
            throw new IllegalStateException(e);
        }
        // A Kotlin Function0 caller expects Unit as the return value.
        return Unit.INSTANCE;
    }
}
