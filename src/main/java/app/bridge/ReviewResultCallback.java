/*
 * Turns a finished review task into the page's "fhta:review" event, keyed by callbackId.
 */
package app.bridge;

import app.review.ReviewTask;
import app.review.ReviewTaskListener;

import com.garvora.shell.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The end of the review flow (kind 1), answering the page's "review" call: shown when the flow
 * completed without an error, otherwise ok false with the error's message.
 */
public final class ReviewResultCallback implements ReviewTaskListener {
    public final MainActivity activity;
    public final String callbackId;
    public final int kind;

    public ReviewResultCallback(MainActivity activity, String callbackId, int kind) {
        this.activity = activity;
        this.callbackId = callbackId;
        this.kind = kind;
    }

    @Override
    public final void onComplete(ReviewTask task) {
        Exception error;
        // completed and error are read under the task's lock, the same lock
        // ReviewTaskCompletionSource writes them under, so the two values are read as a consistent
        // pair.
        synchronized (task.lock) {
            // A task that is not complete is reported as an "incomplete" error, never as success.
            error = task.completed ? task.error : new IllegalStateException("incomplete");
        }
        try {
            // ok and shown are the same flag: both are true only when no error reached the task.
            JSONObject result = new JSONObject().put("id", this.callbackId).put("ok", error == null).put("shown", error == null);
            if (error != null) {
                // An error without a message is reported by its class name, for example
                // "IllegalStateException".
                result.put("error", error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
            }
            this.activity.dispatchEvent("fhta:review", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
