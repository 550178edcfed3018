package l0;

import kotlin.collections.CollectionsKt;

public final class h_2 {
    private h_2() {
    }

    /** The size of a collection, or 10 for any other iterable (a capacity guess). */
    public static int R(Iterable<?> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
