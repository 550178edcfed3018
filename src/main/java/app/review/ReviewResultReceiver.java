/*
 * Lets the review dialog report its end through a ResultReceiver. The Handler passed to super
 * decides which thread onReceiveResult runs on.
 */
package app.review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/** Receives the end of the review dialog and completes the flow's task then, with no result. */
public final class ReviewResultReceiver extends ResultReceiver {
    private final ReviewTaskCompletionSource completion;

    public ReviewResultReceiver(Handler handler, ReviewTaskCompletionSource completion) {
        super(handler);
        this.completion = completion;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // resultCode and resultData are ignored, so any result counts as done, and trySetResult
        // drops a repeat.
        completion.trySetResult(null);
    }
}
