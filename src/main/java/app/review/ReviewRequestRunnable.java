/*
 * Wraps one bindAndRun call as a Runnable, so the request can be run later on whatever thread or
 * Handler it is given to.
 */
package app.review;

/**
 * Runs a review request on the service connection (whose service is the stand-in in ReviewServiceConnection); the
 * request's answer completes its task.
 */
public final class ReviewRequestRunnable implements Runnable {
    public final ReviewServiceConnection service;
    public final ReviewTaskCompletionSource source;
    public final ReviewTaskCompletionSource completion;
    public final ReviewRequest request;

    public ReviewRequestRunnable(ReviewServiceConnection service, ReviewTaskCompletionSource source, ReviewTaskCompletionSource completion, ReviewRequest request) {
        this.service = service;
        this.source = source;
        this.completion = completion;
        this.request = request;
    }

    @Override
    public void run() {
        // Any answer reaches the task through the request, which completes completion. This
        // runnable never touches source or completion itself.
        service.bindAndRun(request);
    }
}
