package k0;

/**
 * The value a function with nothing to return gives back (kotlin.Unit). kotlin.Unit is a final
 * object and the files also declare variables of this type, so it is a singleton of its own: c.
 */
public final class e_2 {
    public static final e_2 c = new e_2();

    private e_2() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
