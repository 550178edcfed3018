package j;

import com.google.android.play.core.review.ReviewException;

/** A review request's failure, by ReviewErrorCode (Play review's ReviewException). */
public final class TaskError extends ReviewException {
    public TaskError(int errorCode) {
        super(errorCode);
    }
}
