package k0;

import kotlin.Pair;

/**
 * A pair of values (kotlin.Pair, a final class, so it is carried here as {@link #pair}). Built
 * for mapOf, which takes the served pair.
 */
public class a_2<A, B> {
    public final Pair<A, B> pair;

    public a_2(A first, B second) {
        this.pair = new Pair<>(first, second);
    }
}
