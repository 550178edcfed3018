package s0;

import kotlin.ranges.IntProgression;

/**
 * An int progression (kotlin.ranges.IntProgression) whose iterator is a {@link b_2}, the form the
 * files loop over.
 */
public class a_2 extends IntProgression {
    public a_2(int first, int last, int step) {
        super(first, last, step);
    }

    @Override
    public b_2 iterator() {
        return new b_2(super.iterator());
    }
}
