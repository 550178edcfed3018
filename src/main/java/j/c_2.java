package j;

import android.app.PendingIntent;

/**
 * A review request's answer: a is the intent that shows the review dialog, and b is true when no
 * dialog is to be shown.
 */
public final class c_2 extends TaskResult {
    public final PendingIntent a;
    public final boolean b;

    public c_2(PendingIntent confirmationIntent, boolean noDialog) {
        this.a = confirmationIntent;
        this.b = noDialog;
    }
}
