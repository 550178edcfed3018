/*
 * Runs one user-facing action picked by mode on the host activity: a download, a chat link with
 * prefilled text, a text share sheet, an SMS draft, or a save-result toast. The first four run
 * only while the activity reports a local page, but the toast mode runs regardless. value and
 * extra change meaning with the mode.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class ShareActionTask implements Function0 {
    public final int mode;
    public final BridgeHost host;
    public final String value;
    public final String extra;

    /**
     * Argument order is host, value, extra, then mode.
     */
    public ShareActionTask(BridgeHost host, String value, String extra, int mode) {
        this.mode = mode;
        this.host = host;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                if (this.host.activity.isLocalPage()) {
                    // value and extra become downloadUrl's first two arguments, and the remaining
                    // two are passed as null.
                    this.host.activity.downloadUrl(this.value, this.extra, null, null);
                }
                return Unit.INSTANCE;
            case 1: {
                MainActivity activity = this.host.activity;
                if (activity.isLocalPage()) {
                    // Keep only the digits of the phone number
                    StringBuilder digits = new StringBuilder();
                    String phone = this.value;
                    // Character.isDigit also accepts non-ASCII digits. Example: +1 (555) 010-0199
                    // becomes 15550100199, and extra is percent-encoded as the text parameter.
                    int length = phone.length();
                    for (int i = 0; i < length; i++) {
                        char ch = phone.charAt(i);
                        if (Character.isDigit(ch)) {
                            digits.append(ch);
                        }
                    }
                    activity.openExternal("https://wa.me/" + digits.toString() + "?text=" + Uri.encode(this.extra));
                }
                return Unit.INSTANCE;
            }
            case 2: {
                MainActivity activity = this.host.activity;
                if (activity.isLocalPage()) {
                    Intent intent = new Intent("android.intent.action.SEND").setType("text/plain")
                            .putExtra("android.intent.extra.TEXT", this.value);
                    String subject = this.extra;
                    // A null or blank subject adds no subject extra, but the chooser title falls
                    // back to Share only when the subject is null, so a blank subject is used as
                    // the title as it is.
                    if (subject != null && !StringsKt.isBlank(subject)) {
                        intent.putExtra("android.intent.extra.SUBJECT", subject);
                    }
                    Intent chooser = Intent.createChooser(intent, subject == null ? "Share" : subject);
                    activity.tryStartActivity(chooser, "No app can handle this action");
                }
                return Unit.INSTANCE;
            }
            case 3: {
                MainActivity activity = this.host.activity;
                if (activity.isLocalPage()) {
                    // The number is encoded with Uri.encode before it goes into the smsto URI, and
                    // extra becomes the prefilled message body.
                    Intent intent = new Intent("android.intent.action.SENDTO",
                            Uri.parse("smsto:" + Uri.encode(this.value))).putExtra("sms_body", this.extra);
                    activity.tryStartActivity(intent, "No app can handle this action");
                }
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = this.host.activity;
                String savedName = this.value;
                // A null value means the save failed, and extra then names what was not saved.
                Toast.makeText(activity, savedName != null ? "Saved: ".concat(savedName) : "Could not save " + this.extra, Toast.LENGTH_SHORT).show();
                return Unit.INSTANCE;
            }
        }
    }
}
