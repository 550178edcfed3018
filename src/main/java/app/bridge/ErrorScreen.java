/*
 * Keys that ErrorMessages.text turns into user-visible strings for the error cards, the retry
 * notice and the download notices.
 */
package app.bridge;

/**
 * OFFLINE, SERVER, TIMEOUT and SSL each have a _T and an _M key. The remaining keys stand alone.
 */
public enum ErrorScreen {
    OFFLINE_T,
    OFFLINE_M,
    SERVER_T,
    SERVER_M,
    TIMEOUT_T,
    TIMEOUT_M,
    SSL_T,
    SSL_M,
    RETRY,
    PRESS_BACK,
    NO_APP,
    DOWNLOADING,
    SAVED,
    SAVE_FAILED
}
