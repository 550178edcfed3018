package l0;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class q_2 {
    private q_2() {
    }

    /** The HashMap capacity that holds expectedSize entries without growing. */
    public static int Q(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    /** mapOf(pairs): a map that keeps the pairs' order; a later pair wins for a repeated key. */
    public static Map R(k0.a_2[] pairs) {
        Pair[] served = new Pair[pairs.length];
        for (int index = 0; index < pairs.length; index++) {
            served[index] = pairs[index].pair;
        }
        return MapsKt.mapOf(served);
    }
}
