package j;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/** Receives the end of the review dialog and completes the flow's task then, with no result. */
public final class d_2 extends ResultReceiver {
    private final app.review.ReviewTaskCompletionSource completion;

    public d_2(Handler handler, app.review.ReviewTaskCompletionSource completion) {
        super(handler);
        this.completion = completion;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        completion.trySetResult(null);
    }
}
