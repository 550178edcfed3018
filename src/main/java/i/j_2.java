package i;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * A task: work that completes once, with a result or an exception. Its state is kept under the
 * lock a: c is complete, e the exception, d the result. Completion listeners run on the main
 * thread, once each, after the task is complete.
 */
public class j_2 {
    public final Object a = new Object();
    public boolean c;
    public Exception e;
    public Object d;
    private final Dispatcher dispatcher = new Dispatcher();

    /** Adds a completion listener (addOnCompleteListener). */
    public final j_2 a(b_2 listener) {
        boolean complete;
        synchronized (a) {
            dispatcher.add(listener);
            complete = c;
        }
        if (complete) {
            dispatcher.dispatch(this);
        }
        return this;
    }

    /** The result (getResult): throws while the task is incomplete, or when it failed. */
    public final Object b() {
        synchronized (a) {
            if (!c) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (e != null) {
                throw new RuntimeException(e);
            }
            return d;
        }
    }

    public final Object getLock() {
        return a;
    }

    /** Called under the lock before the task is completed. */
    public final void checkNotCompleted() {
        if (c) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public final boolean getCompleted() {
        return c;
    }

    public final void setCompleted(boolean completed) {
        c = completed;
    }

    public final Exception getError() {
        return e;
    }

    public final void setError(Exception error) {
        e = error;
    }

    public final Object getResult() {
        return d;
    }

    public final void setResult(Object result) {
        d = result;
    }

    public final Dispatcher getDispatcher() {
        return dispatcher;
    }

    /** The listeners waiting for a task; dispatch hands each to the main thread once. */
    public static final class Dispatcher {
        private final ArrayDeque<b_2> pending = new ArrayDeque<>();

        final synchronized void add(b_2 listener) {
            pending.add(listener);
        }

        public final void dispatch(j_2 task) {
            Handler main = new Handler(Looper.getMainLooper());
            while (true) {
                b_2 listener;
                synchronized (this) {
                    listener = pending.poll();
                }
                if (listener == null) {
                    return;
                }
                main.post(() -> listener.b(task));
            }
        }
    }
}
