package l0;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Holds the shared empty list (emptyList()). */
public final class n_2 {
    public static final List a = CollectionsKt.emptyList();

    private n_2() {
    }
}
