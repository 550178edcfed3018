/*
 * Receives the review service's answer for one request and passes failures on to completion's
 * task. source is held but never written here.
 */
package app.review;

/**
 * The requestInAppReview call to the store's review service for review.packageName. The service
 * here is a stand-in (ReviewServiceConnection) that can only fail the call: a failure completes
 * completion with the error.
 */
public final class ReviewRequest {
    public final ReviewServiceClient review;
    public final ReviewTaskCompletionSource source;
    public final ReviewTaskCompletionSource completion;

    public ReviewRequest(ReviewServiceClient review, ReviewTaskCompletionSource source, ReviewTaskCompletionSource completion) {
        this.review = review;
        this.source = source;
        this.completion = completion;
    }

    /** The call failed with error. */
    public final void onError(Exception error) {
        // Logged first, so the failure shows in the log even when the task was already complete.
        ReviewServiceClient.LOGGER.info("onError(%s)", error);
        // trySetException returns false instead of throwing on an already-complete task, so a
        // repeated answer is ignored.
        completion.trySetException(error);
    }
}
