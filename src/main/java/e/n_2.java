package e;

import android.util.Log;

import java.util.Locale;

/** A logger for the review service under the "PlayCore" tag; every message starts with prefix a. */
public final class n_2 {
    public final String a;

    public n_2(String prefix) {
        this.a = prefix;
    }

    /** Logs at info level when the tag allows it. */
    public final void p(String format, Object... args) {
        if (Log.isLoggable("PlayCore", Log.INFO)) {
            Log.i("PlayCore", r(a, format, args));
        }
    }

    /** "prefix : " followed by format filled in with args. */
    public static String r(String prefix, String format, Object[] args) {
        return prefix + " : " + String.format(Locale.US, format, args);
    }
}
