package app.bridge;

/** Receives the outcome of a biometric prompt: success and a message. */
public interface BiometricCallbackTarget {
    void onResult(Boolean success, String message);
}
