/*
 * Holds the one API 29 call that lets a platform BiometricPrompt builder accept the device
 * credential; the suppression covers that call's deprecation.
 */
package app.bridge;

import android.hardware.biometrics.BiometricPrompt;

/** API 29: the prompt also accepts the device PIN, pattern or password, so it needs no Cancel button. */
public final class ApiR29Helper {
    private ApiR29Helper() {}

    @SuppressWarnings("deprecation")
    public static void configure(BiometricPrompt.Builder builder) {
        builder.setDeviceCredentialAllowed(true);
    }
}
