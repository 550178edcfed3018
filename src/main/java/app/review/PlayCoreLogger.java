/*
 * Formats and logs review-service messages under one tag.
 */
package app.review;

import android.util.Log;

import java.util.Locale;

/** A logger for the review service under the "PlayCore" tag; every message starts with prefix. */
public final class PlayCoreLogger {
    public final String prefix;

    public PlayCoreLogger(String prefix) {
        this.prefix = prefix;
    }

    /** Logs at info level when the tag allows it. */
    public final void info(String format, Object... args) {
        // The check also skips the String.format call when info logging is disabled.
        if (Log.isLoggable("PlayCore", Log.INFO)) {
            Log.i("PlayCore", format(prefix, format, args));
        }
    }

    /** "prefix : " followed by format filled in with args. */
    public static String format(String prefix, String format, Object... args) {
        // Locale.US keeps digits the same on every device. For example, prefix "ReviewService"
        // with "onError(%s)" gives "ReviewService : onError(...)".
        return prefix + " : " + String.format(Locale.US, format, args);
    }
}
