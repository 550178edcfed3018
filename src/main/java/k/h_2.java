package k;

/**
 * Runs a review request on the service connection (whose service is the stand-in in k_2); the
 * request's answer completes its task.
 */
public final class h_2 implements Runnable {
    public final k_2 service;
    public final i.d_2 source;
    public final i.d_2 completion;
    public final j.e_2 request;

    public h_2(k_2 service, i.d_2 source, i.d_2 completion, j.e_2 request) {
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
