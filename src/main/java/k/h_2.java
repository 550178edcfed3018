package k;

/**
 * Runs a review request on the service connection (whose service is the stand-in in k_2); the
 * request's answer completes its task.
 */
public final class h_2 implements Runnable {
    public final k_2 service;
    public final app.review.ReviewTaskCompletionSource source;
    public final app.review.ReviewTaskCompletionSource completion;
    public final j.e_2 request;

    public h_2(k_2 service, app.review.ReviewTaskCompletionSource source, app.review.ReviewTaskCompletionSource completion, j.e_2 request) {
        this.service = service;
        this.source = source;
        this.completion = completion;
        this.request = request;
    }

    @Override
    public void run() {
        service.b(request);
    }
}
