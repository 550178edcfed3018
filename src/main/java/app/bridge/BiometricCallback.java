package app.bridge;

import android.hardware.biometrics.BiometricPrompt;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {

    public final ResultCallback callback;

    public BiometricCallback(ResultCallback callbackTarget) {
        this.callback = callbackTarget;
    }

    /**
     * The error code is ignored. Any error reports FALSE, with "error" when no text is given.
     */
    public void onAuthenticationError(int errorCode, CharSequence errorText) {
        String fallback = "error";
        String message;
        Boolean value = Boolean.FALSE;
        if (errorText == null || (message = errorText.toString()) == null) {
            message = fallback;
        }
        this.callback.invoke(value, message);
    }

    /**
     * Success always reports TRUE with the message "ok".
     */
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        this.callback.invoke(Boolean.TRUE, "ok");
    }
}
