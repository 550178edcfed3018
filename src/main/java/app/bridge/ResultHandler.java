/*
 * A Function1 whose kind selects both the type of target and the type of the argument. Kind 0
 * handles a camera close, 1 and 3 handle permission results, 2 fails a pending result, 4 runs a
 * boolean callback, 5 rewrites one playlist line, and 6 writes an NDEF message to a tag. If kind
 * and target don't match, the casts throw ClassCastException. Any throwable, checked ones
 * included, leaves invoke unchanged through rethrow.
 */
package app.bridge;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.garvora.shell.MainActivity;

import java.net.URL;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class ResultHandler implements Function1 {
    public final int kind;
    public final Object target;

    public ResultHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The NfcController argument only selects this constructor and is not kept. Kind is always 6.
     */
    public ResultHandler(NdefMessage message, NfcController nfcSupport) {
        this.kind = 6;
        this.target = message;
    }

    @Override
    public final Object invoke(Object argument) {
        try {
            switch (this.kind) {
                case 0: {
                    DeviceBridge deviceBridge = (DeviceBridge) this.target;
                    String reason = (String) argument;
                    Intrinsics.checkNotNullParameter(reason, "reason");
                    // The camera is released before the event is sent, so the page hears of the
                    // close only after release.
                    deviceBridge.releaseCamera(false);
                    MainActivity mainActivity = deviceBridge.activity;
                    // The event marks closed true together with the reason given by the caller.
                    JSONObject event = new JSONObject().put("ok", false).put("error", reason).put("closed", true);
                    Intrinsics.checkNotNullExpressionValue(event, "put(...)");
                    mainActivity.dispatchEvent("fhta:cameraPreview", event);
                    break;
                }
                case 1: {
                    PermissionCallback pendingTask = (PermissionCallback) this.target;
                    // The cast only rejects null; the task runs whether the permission was granted
                    // or denied.
                    Objects.requireNonNull((Boolean) argument);
                    pendingTask.invoke();
                    break;
                }
                case 2: {
                    PendingResult pendingResult = (PendingResult) this.target;
                    String reason = (String) argument;
                    Intrinsics.checkNotNullParameter(reason, "reason");
                    JSONObject error = new JSONObject().put("ok", false).put("error", reason);
                    Intrinsics.checkNotNullExpressionValue(error, "put(...)");
                    pendingResult.accept(error);
                    break;
                }
                case 3: {
                    MainActivity mainActivity = (MainActivity) this.target;
                    // The done event is sent whatever the grant result was.
                    Objects.requireNonNull((Boolean) argument);
                    JSONObject event = new JSONObject().put("done", true);
                    Intrinsics.checkNotNullExpressionValue(event, "put(...)");
                    mainActivity.dispatchEvent("fhta:launchPermissions", event);
                    break;
                }
                case 4: {
                    BooleanCallback callback = (BooleanCallback) this.target;
                    boolean value = (Boolean) argument;
                    // The callback runs on a fresh thread, not on the thread that delivered the
                    // result.
                    new Thread(new BooleanCallbackRunnable(callback, value)).start();
                    break;
                }
                case 5: {
                    URL url = (URL) this.target;
                    String line = (String) argument;
                    Intrinsics.checkNotNullParameter(line, "line");
                    if (!StringsKt.isBlank(line) && !StringsKt.startsWith(line, "#", false)) {
                        line = new URL(url, StringsKt.trim(line).toString()).toString();
                        Intrinsics.checkNotNullExpressionValue(line, "toString(...)");
                        // plain http segments are routed through the local proxy
                        if (StringsKt.startsWith(line, "http://", false)) {
                            line = "/__fhta_proxy?u=" + Uri.encode(line);
                        }
                    }
                    return line;
                }
                case 6: {
                    NdefMessage message = (NdefMessage) this.target;
                    Tag tag = (Tag) argument;
                    Intrinsics.checkNotNullParameter(tag, "tag");
                    // A non-null Ndef means the tag is already NDEF-formatted; otherwise the code
                    // falls back to formatting it with the message.
                    Ndef ndef = Ndef.get(tag);
                    if (ndef != null) {
                        ndef.connect();
                        try {
                            if (!ndef.isWritable()) {
                                JSONObject readOnly = new JSONObject().put("ok", false).put("error", "read_only");
                                Intrinsics.checkNotNullExpressionValue(readOnly, "put(...)");
                                return readOnly;
                            }
                            // The size check happens before any write. Example: with getMaxSize
                            // 137 and a 150-byte message the result is too_large and the tag is
                            // not touched.
                            if (ndef.getMaxSize() < message.toByteArray().length) {
                                JSONObject tooLarge = new JSONObject().put("ok", false).put("error", "too_large");
                                Intrinsics.checkNotNullExpressionValue(tooLarge, "put(...)");
                                return tooLarge;
                            }
                            // IO or format errors from the write propagate out of invoke through
                            // rethrow, not as an error object.
                            ndef.writeNdefMessage(message);
                        } finally {
                            // errors while closing are ignored
                            try {
                                ndef.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    } else {
                        NdefFormatable formatable = NdefFormatable.get(tag);
                        // A tag that offers neither Ndef nor NdefFormatable cannot take the
                        // message.
                        if (formatable == null) {
                            JSONObject notNdef = new JSONObject().put("ok", false).put("error", "not_ndef");
                            Intrinsics.checkNotNullExpressionValue(notNdef, "put(...)");
                            return notNdef;
                        }
                        formatable.connect();
                        try {
                            formatable.format(message);
                        } finally {
                            try {
                                formatable.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // Reached only after a successful write or format. The result is the tag info
                    // for the "write" action plus the number of records written.
                    JSONObject written = NfcController.readTagInfo(tag, "write").put("written", message.getRecords().length);
                    Intrinsics.checkNotNullExpressionValue(written, "put(...)");
                    return written;
                }
                default:
                    // Renders one element for a collection's text form and prints "(this
                    // Collection)" when the element is the collection itself, so a collection that
                    // contains itself does not recurse forever.
                    return argument == (AbstractCollection) this.target ? "(this Collection)" : String.valueOf(argument);
            }
            // Kinds 0 to 4 end here; kinds 5, 6 and the default return earlier.
            return Unit.INSTANCE;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
