package collection;

import java.util.Map;

import tuple.KeyValuePair;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** mapOf(pairs): keeps the pairs' order; a later pair wins for a repeated key. */
    public static Map mapOf(KeyValuePair... pairs) {
        return l0.q_2.R(pairs);
    }
}
