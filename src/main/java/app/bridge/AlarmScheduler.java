/*
 * Schedules one reminder when invoked. It turns the stored offset into an absolute time and saves
 * the reminder as JSON in the "fhta_alarms" preferences under its id. It then hands the same JSON
 * to ShellUtilsKt.scheduleAlarm and reports the returned mode to the page. A "failed" mode goes to
 * WebBridge.reportScheduleFailure; any other mode dispatches "fhta:scheduled" with ok set to true.
 */
package app.bridge;

import android.content.Context;

import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds, stores and registers a scheduled reminder. */
public final class AlarmScheduler implements Function0<Unit> {
    public final WebBridge bridge;
    public final int id;
    public final String title, body, url;
    /**
     * Read as an offset from the moment invoke runs, not as a clock time.
     */
    public final long triggerTime;
    public final long repeatMillis;
    public final boolean exact;

    public AlarmScheduler(WebBridge bridge, int id, String title, String body, long triggerTime,
                          String url, long repeatMillis, boolean exact) {
        this.bridge = bridge;
        this.id = id;
        this.title = title;
        this.body = body;
        this.triggerTime = triggerTime;
        this.url = url;
        this.repeatMillis = repeatMillis;
        this.exact = exact;
    }

    @Override public Unit invoke() {
        try {
            MainActivity activity = bridge.activity;
            long now = System.currentTimeMillis();
            // Example: a triggerTime of 60000 with now at 1000000 gives at = 1060000.
            long delay = this.triggerTime;
            // A negative delay clamps to 0, so the reminder fires immediately.
            long at = now + (delay >= 0 ? delay : 0);
            JSONObject json = new JSONObject().put("id", id).put("title", title).put("body", body)
                    .put("at", at).put("url", url == null ? "" : url)
                    .put("repeat", (repeatMillis >= 0 ? repeatMillis : 0)).put("exact", exact);
            // The record is written before scheduling, so it stays saved even when scheduling
            // fails, and a later call with the same id replaces it.
            activity.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE)
                    .edit().putString(String.valueOf(id), json.toString()).apply();
            String mode = ShellUtilsKt.scheduleAlarm(activity, json);
            if (mode.equals("failed")) {
                WebBridge.reportScheduleFailure(id, bridge, mode);
                return Unit.INSTANCE;
            }
            JSONObject detail = new JSONObject().put("id", id).put("ok", true).put("mode", mode);
            // The "inexact" mode adds the lateness warning, but ok stays true.
            if (!mode.equals("exact")) {
                detail.put("warning", "Exact alarms are not allowed; the reminder may arrive a few minutes late.");
            }
            activity.dispatchEvent("fhta:scheduled", detail);
            return Unit.INSTANCE;
        } catch (JSONException e) {
            // org.json declares JSONException on put, but invoke cannot declare it, so it is
            // rethrown unchanged.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows {@code error} unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}
