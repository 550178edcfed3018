/*
 * Kind 0 starts an in-app review for a DeviceBridge request, but only while the activity shows a
 * local page. It builds a ScanReviewManager, either directly on the activity when the config sets
 * playReviewTest, or on a ReviewServiceClient. It gets a review task from that manager and
 * attaches ScanReviewTask with the manager, activity, flag and callback id to handle completion.
 * Any other kind switches the compass sensor and stores whether that succeeded in the given
 * BooleanRef.
 */
package app.bridge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.review.PlayCoreLogger;
import app.review.ReviewInfoImpl;
import app.review.ReviewRequest;
import app.review.ReviewRequestRunnable;
import app.review.ReviewServiceClient;
import app.review.ReviewServiceConnection;
import app.review.ReviewTask;
import app.review.ReviewTaskCompletionSource;
import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.model.ReviewErrorCode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class ReviewPromptAction implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public ReviewPromptAction(Object first, Object second, boolean flag, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                DeviceBridge deviceBridge = (DeviceBridge) this.first;
                String callbackId = (String) this.second;
                MainActivity mainActivity = deviceBridge.activity;
                // On a non-local page nothing is requested and no listener is attached, so the
                // callback id gets no reply from this path.
                if (mainActivity.isLocalPage()) {
                    ScanReviewManager reviewManager;
                    if (mainActivity.getConfig().json.optBoolean("playReviewTest", false)) {
                        reviewManager = new ScanReviewManager(mainActivity);
                    } else {
                        Context applicationContext = mainActivity.getApplicationContext();
                        // The application context is used when it exists; otherwise the activity
                        // itself is used.
                        Context context = applicationContext == null ? mainActivity : applicationContext;
                        reviewManager = new ScanReviewManager(new ReviewServiceClient(context));
                    }
                    ReviewTask task;
                    // Mode 3 treats target as a ReviewServiceClient; every other mode treats it as
                    // a Context.
                    switch (reviewManager.mode) {
                        case 3: {
                            ReviewServiceClient review = (ReviewServiceClient) reviewManager.target;
                            PlayCoreLogger logger = ReviewServiceClient.LOGGER;
                            logger.info("requestInAppReview (%s)", review.packageName);
                            ReviewServiceConnection service = review.service;
                            // With no service, the error is logged and a task failed with
                            // PLAY_STORE_NOT_FOUND is used, so the listener below is still attached.
                            if (service == null) {
                                // The isLoggable check skips building the message when PlayCore
                                // error logging is off.
                                if (Log.isLoggable("PlayCore", Log.ERROR)) {
                                    Log.e("PlayCore",
                                            PlayCoreLogger.format(logger.prefix,
                                            "Play Store app is either not installed or not the official version"));
                                }
                                task = ShellUtilsKt.createTaskWithError(new ReviewException(ReviewErrorCode.PLAY_STORE_NOT_FOUND));
                                break;
                            }
                            ReviewTaskCompletionSource completion = new ReviewTaskCompletionSource();
                            // One completion source serves both roles of the request. The task
                            // becomes complete only when the runnable posted to the service
                            // handler finishes.
                            ReviewRequest request = new ReviewRequest(review, completion, completion);
                            ReviewRequestRunnable runnable = new ReviewRequestRunnable(service, completion, completion, request);
                            service.getHandler().post(runnable);
                            task = completion.task;
                            break;
                        }
                        default: {
                            // The broadcast over an empty Intent carries FLAG_IMMUTABLE, since
                            // newer Android versions require a mutability flag. The resulting
                            // ReviewInfoImpl is kept in extra, and the task is built straight from
                            // it.
                            Intent intent = new Intent();
                            PendingIntent broadcast = PendingIntent.getBroadcast((Context) reviewManager.target, 0, intent,
                                    PendingIntent.FLAG_IMMUTABLE);
                            ReviewInfoImpl reviewInfo = new ReviewInfoImpl(broadcast, false);
                            reviewManager.extra = reviewInfo;
                            task = ShellUtilsKt.createTaskWithResult(reviewInfo);
                            break;
                        }
                    }
                    // The listener is attached in every branch on a local page, including the
                    // PLAY_STORE_NOT_FOUND failure, so ScanReviewTask sees failures too.
                    task.addOnCompleteListener(new ScanReviewTask(reviewManager, mainActivity, this.flag, callbackId));
                }
                return Unit.INSTANCE;
            }
            default:
                ((Ref.BooleanRef) this.first).element = ((NfcController) this.second).activity.getSensors().setCompassActive(this.flag);
                return Unit.INSTANCE;
        }
    }
}
