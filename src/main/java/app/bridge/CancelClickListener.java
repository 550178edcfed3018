package app.bridge;

import android.content.DialogInterface;

/** The Cancel button of a biometric prompt: reports false with "cancelled". */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final BiometricCallbackTarget target;

    public CancelClickListener(int kind, BiometricCallbackTarget target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.target.onResult(Boolean.FALSE, "cancelled");
    }
}
