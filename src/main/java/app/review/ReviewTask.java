/*
 * A minimal task that completes once. ReviewTaskCompletionSource writes completed, result and
 * error under lock, and listeners wait in a Dispatcher. Each queued listener is posted to the main
 * thread once the task completes, whether it was added before or after completion.
 */
package app.review;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * A task: work that completes once, with a result or an exception. Its state is kept under
 * lock. Completion listeners run on the main thread, once each, after the task is complete.
 */
public class ReviewTask {
    public final Object lock = new Object();
    public boolean completed;
    public Exception error;
    public Object result;
    private final Dispatcher dispatcher = new Dispatcher();

    /** Adds a completion listener. */
    public final ReviewTask addOnCompleteListener(ReviewTaskListener listener) {
        boolean complete;
        synchronized (lock) {
            // The listener is queued and completion is read in one locked step. So a listener
            // added during completion on another thread is dispatched by one side or the other,
            // and poll removes it, so it is posted at most once.
            dispatcher.add(listener);
            complete = completed;
        }
        if (complete) {
            dispatcher.dispatch(this);
        }
        return this;
    }

    /** The result: throws while the task is incomplete, or when it failed. */
    public final Object getResult() {
        synchronized (lock) {
            if (!completed) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (error != null) {
                // A failed task throws here with its error wrapped, for example the review
                // service's ReviewException.
                throw new RuntimeException(error);
            }
            return result;
        }
    }

    /** Called under the lock before the task is completed. */
    public final void checkNotCompleted() {
        if (completed) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public final Dispatcher getDispatcher() {
        return dispatcher;
    }

    /** The listeners waiting for a task; dispatch hands each to the main thread once. */
    public static final class Dispatcher {
        private final ArrayDeque<ReviewTaskListener> pending = new ArrayDeque<>();

        final synchronized void add(ReviewTaskListener listener) {
            pending.add(listener);
        }

        public final void dispatch(ReviewTask task) {
            // Listeners always run on the main thread, even when dispatch is called from a worker.
            Handler main = new Handler(Looper.getMainLooper());
            while (true) {
                ReviewTaskListener listener;
                synchronized (this) {
                    // Polling takes the same monitor as add, while posting happens outside it.
                    listener = pending.poll();
                }
                if (listener == null) {
                    return;
                }
                // The task is passed along so the listener can read completed and error from it.
                main.post(() -> listener.onComplete(task));
            }
        }
    }
}
