package app.bridge;

import android.content.Context;
import android.media.MediaRecorder;

/** Creates a MediaRecorder bound to the given context. */
public abstract class RecorderFactory {
    /**
     * The Context constructor needs API level 31 or later.
     */
    public static MediaRecorder createRecorder(Context context) {
        return new MediaRecorder(context);
    }
}
