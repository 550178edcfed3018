package l0;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class f_2 {
    private f_2() {
    }

    /**
     * joinToString with its optional arguments left out: prefix, postfix, limit and truncated
     * always take their defaults. mask marks the arguments to default as Kotlin does (bit 0
     * separator, bit 5 transform).
     */
    public static <T> String T(Iterable<? extends T> iterable, CharSequence separator, Function1<? super T, ? extends CharSequence> transform, int mask) {
        return CollectionsKt.joinToString(iterable, (mask & 1) != 0 ? ", " : separator, "", "", -1, "...",
                (mask & 32) != 0 ? null : transform);
    }

    /** toList. */
    public static <T> List<T> V(Iterable<? extends T> iterable) {
        return CollectionsKt.toList(iterable);
    }
}
