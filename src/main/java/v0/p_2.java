package v0;

import kotlin.text.StringsKt;

public final class p_2 {
    private p_2() {
    }

    /** startsWith(prefix). */
    public static boolean T(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }

    /** endsWith(suffix, ignoreCase). */
    public static boolean Q(String text, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(text, suffix, ignoreCase);
    }
}
