/*
 * Opens the system save-file dialog for a file the page asks to save, but only while the activity
 * shows a local page, and hands the outcome to a FileSaveResultHandler. That handler carries the
 * bridge, the callback id, the multiple flag and the extra value. A blank MIME type becomes
 * text/plain, and the suggested title is the file name passed through sanitizeFileName together
 * with that type.
 */
package app.bridge;

import android.content.Intent;

import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CreateDocumentAction implements Function0 {
    public final EventBridge owner;
    public final String mimeType;
    public final String fileName;
    public final String callbackId;
    public final boolean multiple;
    public final String extra;

    public CreateDocumentAction(EventBridge owner, String mimeType, String fileName, String callbackId, boolean multiple, String extra) {
        this.owner = owner;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.callbackId = callbackId;
        this.multiple = multiple;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        EventBridge bridge = this.owner;
        MainActivity activity = bridge.activity;
        // On any other page no dialog opens and no reply is sent to the callback.
        if (activity.isLocalPage()) {
            /** The MIME type the caller chose, or plain text when none is given. */
            String mime = this.mimeType;
            if (StringsKt.isBlank(mime)) {
                mime = "text/plain";
            }
            /** The `Intent.ACTION_CREATE_DOCUMENT` intent, with its system prompt. */
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT")
                    .addCategory("android.intent.category.OPENABLE")
                    .setType(mime)
                    .putExtra("android.intent.extra.TITLE", ShellUtilsKt.sanitizeFileName(this.fileName, mime));
            Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
            // startActivityWithCallback receives the handler together with the intent, so the
            // callback id and the multiple and extra values stay with the result.
            activity.startActivityWithCallback(intent, new FileSaveResultHandler(bridge, this.callbackId, this.multiple, this.extra));
        }
        return Unit.INSTANCE;
    }
}
