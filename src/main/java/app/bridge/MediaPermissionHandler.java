/*
 * Reacts to a permission result. In the recording mode a grant stops any current recording and
 * turns the requested path into a file name inside the app cache directory. It then configures and
 * starts a MediaRecorder, stores it with its file and call id on the EventBridge, and reports
 * recording status. A denial or a setup failure reports an error for the recording event instead.
 */
package app.bridge;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * One handler type covers two permission results. The three-argument String constructor sets mode
 * 0, which starts audio recording to the requested name, and payload then holds that name.
 * The CameraTask constructor sets mode 1, which runs the camera action.
 */
public final class MediaPermissionHandler implements Function1 {
    public final int mode;
    public final EventBridge bridge;
    public final String callId;
    public final Object payload;

    public MediaPermissionHandler(CameraTask cameraAction, EventBridge eventBridge, String callId) {
        this.mode = 1;
        this.payload = cameraAction;
        this.bridge = eventBridge;
        this.callId = callId;
    }

    @Override
    public final Object invoke(Object result) {
        switch (this.mode) {
            case 0: {
                String requestedPath = (String) this.payload;
                boolean granted = ((Boolean) result).booleanValue();
                if (!granted) {
                    bridge.sendError("recording", callId, "permission_denied");
                } else {
                    bridge.stopRecording();
                    Context context = bridge.activity;
                    // getName drops any directory part, so the file lands directly in the cache
                    // directory. Example: ../notes/my memo! becomes my memo!, then my_memo_ after
                    // the replacement, then my_memo_.m4a because it has no dot.
                    String name = new File(requestedPath).getName();
                    Pattern pattern = Pattern.compile("[^A-Za-z0-9._-]");
                    String safeName = pattern.matcher(name).replaceAll("_");
                    // Blank names and names starting with a dot, such as .hidden, fall back to
                    // rec_ plus the current millis with .m4a; a name that already has a dot, such
                    // as voice.ogg, is kept unchanged.
                    if (StringsKt.isBlank(safeName) || StringsKt.startsWith(safeName, ".", false)) {
                        safeName = null;
                    }
                    File cacheDir = context.getCacheDir();
                    String fileName;
                    if (safeName != null) {
                        fileName = StringsKt.contains(safeName, '.', false) ? safeName : safeName.concat(".m4a");
                    } else {
                        fileName = "rec_" + System.currentTimeMillis() + ".m4a";
                    }
                    File file = new File(cacheDir, fileName);
                    // True only when the caller's name survived sanitizing rather than being
                    // replaced by a generated one.
                    bridge.recordingNamed = safeName != null;
                    MediaRecorder recorder;
                    // From API level 31 the recorder comes from RecorderFactory with the context;
                    // older levels use the no-argument constructor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        recorder = RecorderFactory.createRecorder(context);
                    } else {
                        recorder = new MediaRecorder();
                    }
                    try {
                        // MediaRecorder needs this order: source, then output format, then encoder
                        // and its settings, then output file, prepare and start.
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        recorder.setAudioEncodingBitRate(128000);
                        recorder.setAudioSamplingRate(44100);
                        recorder.setOutputFile(file.getPath());
                        recorder.prepare();
                        recorder.start();
                        // The bridge fields are set only after start succeeds, so a failed setup
                        // leaves them as stopRecording left them.
                        bridge.mediaRecorder = recorder;
                        bridge.recordingFile = file;
                        bridge.recordingPath = callId;
                        JSONObject reply = new JSONObject().put("ok", true).put("status", "recording");
                        bridge.dispatchResult("recording", callId, reply);
                    } catch (Exception e) {
                        // Release errors are swallowed so cleanup continues; the partial file is
                        // then deleted and the error code is the exception's simple class name,
                        // for example IOException.
                        try {
                            recorder.release();
                        } catch (Throwable ignored) {
                        }
                        file.delete();
                        bridge.sendError("recording", callId, e.getClass().getSimpleName());
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                CameraTask cameraAction = (CameraTask) this.payload;
                if (((Boolean) result).booleanValue()) {
                    cameraAction.invoke();
                } else {
                    this.bridge.sendError("camera", this.callId, "permission_denied");
                }
                return Unit.INSTANCE;
            }
        }
    }

    public MediaPermissionHandler(EventBridge eventBridge, String callId, String requestedPath) {
        this.mode = 0;
        this.bridge = eventBridge;
        this.callId = callId;
        this.payload = requestedPath;
    }
}
