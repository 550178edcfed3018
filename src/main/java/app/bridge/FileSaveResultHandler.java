package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FileSaveResultHandler implements Function2 {
    public final EventBridge bridge;
    public final String callId;
    public final boolean cloud;
    public final String fileName;

    public FileSaveResultHandler(EventBridge eventBridge, String str, boolean z, String str2) {
        this.bridge = eventBridge;
        this.callId = str;
        this.cloud = z;
        this.fileName = str2;
    }

    @Override
    public final Object invoke(Object object, Object obj) {
        int resultCode = ((Integer) object).intValue();
        Intent data = (Intent) obj;
        Uri it = data == null ? null : data.getData();
        EventBridge $this$deliver = this.bridge;
        String id = this.callId;
        // A cancel, or a result with no URI, is reported as "cancelled".
        if (resultCode != Activity.RESULT_OK || it == null) {
            $this$deliver.sendError("fileWritten", id, "cancelled");
        } else {
            // The write runs on a new thread so this result callback does not wait on file I/O.
            new Thread(new FileWriter(this.cloud, this.fileName, $this$deliver, it, id)).start();
        }
        return Unit.INSTANCE;
    }
}
