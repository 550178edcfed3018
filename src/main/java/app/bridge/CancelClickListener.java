/*
 * Answers a dialog button press by sending false with "cancelled" to the ResultCallback; the
 * dialog and button index are not consulted.
 */
package app.bridge;

import android.content.DialogInterface;

/** The Cancel button of a biometric prompt: reports false with "cancelled". */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ResultCallback target;

    public CancelClickListener(int kind, ResultCallback target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.target.invoke(Boolean.FALSE, "cancelled");
    }
}
