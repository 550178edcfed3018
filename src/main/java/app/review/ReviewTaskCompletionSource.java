/*
 * Owns one ReviewTask and writes its state. Whichever of trySetResult or trySetException comes
 * first wins.
 */
package app.review;

/** Completes a task (TaskCompletionSource): task is the task it completes. */
public final class ReviewTaskCompletionSource {
    public final ReviewTask task = new ReviewTask();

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
        // The check and the writes happen under the task's lock, so completion happens once even
        // when two threads race.
        synchronized (task.lock) {
            if (task.completed) {
                return false;
            }
            task.completed = true;
            task.result = result;
            task.error = error;
        }
        // Dispatch runs after the lock is released. For example, trySetResult(null) then
        // trySetException(e) returns true, then false, and the task keeps its null result.
        task.getDispatcher().dispatch(task);
        return true;
    }
}
