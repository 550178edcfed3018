/*
 * Sets the API 30 authenticator mask on a platform BiometricPrompt builder. Callers must check the
 * release first, because setAllowedAuthenticators does not exist below API 30.
 */
package app.bridge;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

/** API 30+: a biometric or the device PIN, pattern or password, so the prompt needs no Cancel button. */
public final class ApiR30Helper {
    private ApiR30Helper() {}

    public static void configure(BiometricPrompt.Builder builder) {
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }
}
