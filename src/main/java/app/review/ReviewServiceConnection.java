// STAND-IN: the Play Store's review service. It is an app-store service that cannot be bound
// here (no Play Store runs under Robolectric), so this stand-in answers every request
// "unavailable" (ReviewErrorCode.PLAY_STORE_NOT_FOUND) and never anything else.
package app.review;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.model.ReviewErrorCode;

/** The connection to the store's review service, and the Handler its requests run on. */
public final class ReviewServiceConnection {
    public final Context context;
    /**
     * When ReviewServiceClient creates the connection, this is its shared LOGGER.
     */
    public final PlayCoreLogger logger;
    /**
     * Bound to the main Looper, so anything posted through getHandler runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ReviewServiceConnection(Context context, PlayCoreLogger logger) {
        this.context = context;
        this.logger = logger;
    }

    public final Handler getHandler() {
        return handler;
    }

    /** Binds the service and runs request on it: the stand-in answers "unavailable". */
    public final void bindAndRun(ReviewRequest request) {
        // Every call answers the same way without binding anything: it logs, then fails the
        // request.
        logger.info("The review service is unavailable");
        // The failure goes through request.onError, which completes the request's task with a
        // ReviewException carrying PLAY_STORE_NOT_FOUND. ReviewResultCallback then reports ok
        // false.
        request.onError(new ReviewException(ReviewErrorCode.PLAY_STORE_NOT_FOUND));
    }
}
