package i;

/** Told when a task completes (OnCompleteListener). */
public interface b_2 {
    void b(TaskCompletionSource task);
}
