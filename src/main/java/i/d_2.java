package i;

/** Completes a task (TaskCompletionSource); a is the task it completes. */
public final class d_2 {
    public final TaskCompletionSource a = new TaskCompletionSource();

    /** Completes the task with result; false when it was already complete. */
    public final boolean trySetResult(Object result) {
        return complete(result, null);
    }

    /** Completes the task with error; false when it was already complete. */
    public final boolean trySetException(Exception error) {
        return complete(null, error);
    }

    /**
     * The completion of createTaskWithResult / createTaskWithError (FhtaUtilsKt) on the task handed out
     * before it completes: false, not an exception, when it is already complete.
     */
    private boolean complete(Object result, Exception error) {
        synchronized (a.lock) {
            if (a.completed) {
                return false;
            }
            a.completed = true;
            a.result = result;
            a.error = error;
        }
        a.getDispatcher().dispatch(a);
        return true;
    }
}
