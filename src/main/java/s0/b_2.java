package s0;

import kotlin.collections.IntIterator;

/** The iterator of an int progression; c tells whether another value follows (hasNext). */
public final class b_2 extends IntIterator {
    private final IntIterator values;
    public boolean c;

    public b_2(IntIterator values) {
        this.values = values;
        this.c = values.hasNext();
    }

    @Override
    public boolean hasNext() {
        return c;
    }

    @Override
    public int nextInt() {
        int value = values.nextInt();
        c = values.hasNext();
        return value;
    }
}
