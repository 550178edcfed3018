package l0;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class l_2 {
    private l_2() {
    }

    /** addAll(elements): true when the collection changed. */
    public static <T> boolean S(Collection<? super T> collection, Iterable<? extends T> elements) {
        return CollectionsKt.addAll(collection, elements);
    }
}
