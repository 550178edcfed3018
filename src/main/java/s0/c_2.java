package s0;

/** The progression first..last by step (for step 1, the range first..last). */
public final class c_2 extends a_2 {
    public c_2(int first, int last, int step) {
        super(first, last, step);
    }
}
