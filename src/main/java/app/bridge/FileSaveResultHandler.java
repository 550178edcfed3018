/*
 * Handles the result of a document-save activity. A successful result with a URI starts a
 * FileWriter on a new thread with the captured data, isDataUrl flag, bridge, URI and call id. Any
 * other result reports fileWritten as cancelled for that call id.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FileSaveResultHandler implements Function2 {
    public final EventBridge bridge;
    public final String callId;
    public final boolean isDataUrl;
    public final String data;

    public FileSaveResultHandler(EventBridge bridge, String callId, boolean isDataUrl, String data) {
        this.bridge = bridge;
        this.callId = callId;
        this.isDataUrl = isDataUrl;
        this.data = data;
    }

    @Override
    public final Object invoke(Object code, Object result) {
        int resultCode = ((Integer) code).intValue();
        Intent intent = (Intent) result;
        // A null Intent is accepted and treated the same as a missing URI.
        Uri uri = intent == null ? null : intent.getData();
        // A cancel, or a result with no URI, is reported as "cancelled".
        if (resultCode != Activity.RESULT_OK || uri == null) {
            this.bridge.sendError("fileWritten", this.callId, "cancelled");
        } else {
            new Thread(new FileWriter(this.isDataUrl, this.data, this.bridge, uri, this.callId)).start();
        }
        return Unit.INSTANCE;
    }
}
