package compat;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.Executor;

/** Builds the system biometric prompt (android.hardware.biometrics.BiometricPrompt, API 28 and later). */
public final class BiometricCompat {
    private BiometricCompat() {
    }

    /** Nothing needs setting up before a prompt is built. */
    public static void prepare() {
    }

    public static BiometricPrompt.Builder newBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    /** The message shown under the prompt's title. */
    public static BiometricPrompt.Builder setMessage(BiometricPrompt.Builder builder, CharSequence message) {
        return builder.setSubtitle(message);
    }

    public static BiometricPrompt.Builder setNegativeButton(BiometricPrompt.Builder builder, CharSequence text, Executor executor, DialogInterface.OnClickListener listener) {
        return builder.setNegativeButton(text, executor, listener);
    }
}
