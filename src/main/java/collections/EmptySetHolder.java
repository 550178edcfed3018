package collections;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Holds the shared empty set (emptySet()). */
public final class EmptySetHolder {
    public static final Set EMPTY = SetsKt.emptySet();

    private EmptySetHolder() {
    }
}
