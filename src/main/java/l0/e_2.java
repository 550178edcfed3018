package l0;

import java.util.Set;

import kotlin.collections.ArraysKt;

public final class e_2 {
    private e_2() {
    }

    /** toSet: the array's elements in order, without repeats. */
    public static <T> Set<T> R(T[] elements) {
        return ArraysKt.toSet(elements);
    }
}
