package j;

/**
 * The requestInAppReview call to the store's review service for review.b. The service here is a
 * stand-in (k.k_2) that can only fail the call: a failure completes completion with the error.
 */
public final class e_2 {
    public final g_2 review;
    public final app.review.ReviewTaskCompletionSource source;
    public final app.review.ReviewTaskCompletionSource completion;

    public e_2(g_2 review, app.review.ReviewTaskCompletionSource source, app.review.ReviewTaskCompletionSource completion) {
        this.review = review;
        this.source = source;
        this.completion = completion;
    }

    /** The call failed with error. */
    public final void a(Exception error) {
        g_2.c.p("onError(%s)", error);
        completion.trySetException(error);
    }
}
