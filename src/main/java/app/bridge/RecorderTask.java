package app.bridge;

import android.media.MediaRecorder;

import com.garvora.shell.MainActivity;

import java.io.File;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 shows the camera preview, and any other kind stops the recording. Both act only for a
 * local page and always return Unit.INSTANCE.
 */
public final class RecorderTask implements Function0 {
    public final int kind;
    public final EventBridge owner;
    public final String callbackId;

    public RecorderTask(EventBridge eventBridge, String callbackId, int kind) {
        this.kind = kind;
        this.owner = eventBridge;
        this.callbackId = callbackId;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
        case 0: {
            EventBridge bridge = this.owner;
            /** The id of the waiting call. */
            String id = this.callbackId;
            if (bridge.activity.isLocalPage()) {
                CameraController camera = bridge.cameraPreview;
                if (camera == null) {
                    bridge.sendError("cameraPreview", id, "not_open");
                } else {
                    bridge.showCameraPreview(id, !camera.frontFacing);
                }
            }
            return Unit.INSTANCE;
        }
        default: {
            EventBridge eventBridge = this.owner;
            MainActivity activity = eventBridge.activity;
            if (activity.isLocalPage()) {
                /** The recording in progress, or `null` when the microphone is already free. */
                MediaRecorder mediaRecorder = eventBridge.mediaRecorder;
                /** The temporary file that the `MediaRecorder` fills. */
                File file = eventBridge.recordingFile;
                /** The id of the call waiting for the file. */
                String id = this.callbackId;
                if (mediaRecorder == null || file == null) {
                    eventBridge.sendError("recording", id, "not_recording");
                    return Unit.INSTANCE;
                }
                /** True when the activity is not in the foreground and the recording belongs to this call. */
                boolean interrupted = !activity.resumed && Intrinsics.areEqual(eventBridge.recordingPath, id);
                // The fields are cleared before stop(), so a repeated call gets not_recording even
                // while this one is still finishing.
                eventBridge.mediaRecorder = null;
                eventBridge.recordingFile = null;
                eventBridge.recordingPath = null;
                Object stopResult = Unit.INSTANCE;
                try {
                    // stop() throws when no valid data was recorded. That path ends as too_short
                    // below, and the file is deleted.
                    mediaRecorder.stop();
                } catch (Throwable error) {
                    stopResult = ResultKt.createFailure(error);
                }
                try {
                    // release() runs whether or not stop() failed, and its errors are ignored.
                    mediaRecorder.release();
                } catch (Throwable ignored) {
                }
                if (!(stopResult instanceof Result.Failure) && file.exists()) {
                    new Thread(new RecordingFinisher(file, (DeviceBridge) eventBridge, id, interrupted, eventBridge.recordingNamed)).start();
                    return Unit.INSTANCE;
                }
                file.delete();
                eventBridge.sendError("recording", id, "too_short");
                return Unit.INSTANCE;
            }
            return Unit.INSTANCE;
        }
        }
    }
}
