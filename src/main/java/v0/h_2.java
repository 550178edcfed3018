package v0;

import kotlin.text.StringsKt;

/** The kotlin.text string functions the files call, each with its default arguments filled in. */
public final class h_2 {
    private h_2() {
    }

    /** contains(char). */
    public static boolean U(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    /** contains(other). */
    public static boolean V(CharSequence text, CharSequence other) {
        return StringsKt.contains(text, other, false);
    }

    /** isBlank. */
    public static boolean a0(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** lastIndexOf(char), or -1. */
    public static int b0(CharSequence text, char c) {
        return StringsKt.lastIndexOf(text, c, StringsKt.getLastIndex(text), false);
    }

    /** substringAfter(delimiter, missingDelimiterValue). */
    public static String e0(String text, char delimiter, String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }

    /** substringAfter(delimiter, missingDelimiterValue). */
    public static String f0(String text, String delimiter, String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }

    /** substringAfterLast(delimiter, missingDelimiterValue). */
    public static String g0(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }

    /** substringBefore(delimiter): the whole text when the delimiter is missing. */
    public static String h0(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    /** take(n). */
    public static String j0(String text, int n) {
        return StringsKt.take(text, n);
    }

    /** trim(): leading and trailing whitespace removed. */
    public static CharSequence k0(CharSequence text) {
        return StringsKt.trim(text);
    }

    /** trim(c): leading and trailing c removed. */
    public static String l0(String text, char c) {
        return StringsKt.trim(text, new char[]{c});
    }

    /** trimEnd(c): trailing c removed. */
    public static String m0(String text, char c) {
        return StringsKt.trimEnd(text, new char[]{c});
    }
}
