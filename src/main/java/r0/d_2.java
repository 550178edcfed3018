package r0;

/** A function reference's owner when it is a package (top-level function). */
public final class d_2 implements a_2 {
    @Override
    public boolean equals(Object other) {
        return other instanceof d_2;
    }

    @Override
    public int hashCode() {
        return d_2.class.hashCode();
    }
}
