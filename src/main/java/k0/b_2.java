package k0;

import java.io.Serializable;

/** The failure box of runCatching (kotlin.Result.Failure): a result that is this holds the thrown exception. */
public final class b_2 implements Serializable {
    public final Throwable exception;

    public b_2(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "Failure(" + exception + ")";
    }
}
