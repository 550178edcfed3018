package i;

/** Completes a task (TaskCompletionSource); a is the task it completes. */
public final class d_2 {
    public final TaskCompletionSource a = new TaskCompletionSource();

    /** Completes the task with result; false when it was already complete. */
    public final boolean trySetResult(Object result) {
        synchronized (a.lock) {
            if (a.completed) {
                return false;
            }
            a.completed = true;
            a.result = result;
        }
        a.getDispatcher().dispatch(a);
        return true;
    }

    /** Completes the task with error; false when it was already complete. */
    public final boolean trySetException(Exception error) {
        synchronized (a.lock) {
            if (a.completed) {
                return false;
            }
            a.completed = true;
            a.error = error;
        }
        a.getDispatcher().dispatch(a);
        return true;
    }
}
