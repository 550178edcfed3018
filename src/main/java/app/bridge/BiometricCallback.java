/*
 * Adapts biometric prompt outcomes to a two-argument result callback: success passes true with
 * "ok", while an error passes false with the error text, or with "error" when no text is given.
 */
package app.bridge;

import android.hardware.biometrics.BiometricPrompt;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {

    public final ResultCallback callback;

    public BiometricCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void onAuthenticationError(int errorCode, CharSequence errorText) {
        String message;
        if (errorText == null || (message = errorText.toString()) == null) {
            message = "error";
        }
        this.callback.invoke(Boolean.FALSE, message);
    }

    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        this.callback.invoke(Boolean.TRUE, "ok");
    }
}
