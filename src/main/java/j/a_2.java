package j;

import com.google.android.play.core.review.ReviewException;

/** A review request's failure, by ReviewErrorCode (Play review's ReviewException). */
public final class a_2 extends ReviewException {
    public a_2(int errorCode) {
        super(errorCode);
    }
}
