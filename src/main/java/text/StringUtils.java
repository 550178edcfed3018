package text;

public final class StringUtils {
    private StringUtils() {
    }

    /** isBlank: empty or whitespace only. */
    public static boolean isBlank(CharSequence text) {
        return v0.h_2.a0(text);
    }
}
