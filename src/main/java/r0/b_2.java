package r0;

/** A function reference's owner when it is a class. All such owners compare equal. */
public final class b_2 implements a_2 {
    @Override
    public boolean equals(Object other) {
        return other instanceof b_2;
    }

    @Override
    public int hashCode() {
        return b_2.class.hashCode();
    }
}
