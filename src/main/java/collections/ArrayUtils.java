package collections;

import java.util.Set;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** toSet: the array's elements in order, without repeats. */
    public static <T> Set<T> toSet(T[] elements) {
        return l0.e_2.R(elements);
    }
}
