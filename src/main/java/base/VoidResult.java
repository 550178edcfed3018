package base;

/** What a task with nothing to return gives back (kotlin.Unit, a final object): the one INSTANCE. */
public final class VoidResult {
    public static final VoidResult INSTANCE = new VoidResult();

    private VoidResult() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
