/*
 * ReviewResultCallback implements this, and onComplete runs on the main thread via the Dispatcher.
 */
package app.review;

/** Told when a task completes (OnCompleteListener). */
public interface ReviewTaskListener {
    void onComplete(ReviewTask task);
}
