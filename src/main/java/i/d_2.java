package i;

/** Completes a task (TaskCompletionSource); a is the task it completes. */
public final class d_2 {
    public final j_2 a = new j_2();

    /** Completes the task with result; false when it was already complete. */
    public final boolean trySetResult(Object result) {
        synchronized (a.a) {
            if (a.c) {
                return false;
            }
            a.c = true;
            a.d = result;
        }
        a.getDispatcher().dispatch(a);
        return true;
    }

    /** Completes the task with error; false when it was already complete. */
    public final boolean trySetException(Exception error) {
        synchronized (a.a) {
            if (a.c) {
                return false;
            }
            a.c = true;
            a.e = error;
        }
        a.getDispatcher().dispatch(a);
        return true;
    }
}
