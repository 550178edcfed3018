package app.bridge;

import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers requestPermissions (kind 0): for each name the page asked, true when it maps to at least
 * one permission the app declares and all of those are granted. Runs at once when nothing needs a
 * prompt, or again (a()) once the prompt is answered.
 */
public final class PermissionCallback implements q0.a_2 {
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
    public final Object a() {
        try {
            JSONObject results = new JSONObject();
            for (Object item : this.asked.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                List permissions = (List) entry.getValue();
                boolean granted = !permissions.isEmpty();
                for (Object permission : permissions) {
                    granted &= this.bridge.activity.checkSelfPermission((String) permission) == PackageManager.PERMISSION_GRANTED;
                }
                results.put((String) entry.getKey(), granted);
            }
            this.bridge.dispatchResult("permissions", this.callbackId, new JSONObject().put("ok", true).put("results", results));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return k0.e_2.c;
    }
}
