/*
 * Feeds camera frames to a barcode decode one at a time and hands the first code found to
 * ActionRunnable on the UI thread. In its other modes the class only stores target and extra.
 */
package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.review.ReviewServiceClient;
import app.shell.util.ShellUtilsKt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * One class in three roles, picked by mode:
 * <ul>
 * <li>3, the review manager: target is the review service client (ReviewServiceClient), extra
 * the main-thread Handler that review results come back on;</li>
 * <li>2, the test review manager: target is the Context, extra the review info it handed out;</li>
 * <li>1, the scan frame sink: target is the scan (BarcodeScanner), extra the scan's callback id.</li>
 * </ul>
 */
public final class ScanReviewManager implements scanner.ImageSink {
    public final int mode;
    public final Object target;
    /**
     * extra is not final. In mode 1 it holds the callback id, which is read on every frame.
     */
    public Object extra;

    public ScanReviewManager(Object target, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    public ScanReviewManager(Context context) {
        this(context, null, 2);
    }

    public ScanReviewManager(ReviewServiceClient review) {
        this(review, new Handler(Looper.getMainLooper()), 3);
    }

    /**
     * Frame sink: while no decode is running and no result was sent, the frame is copied and
     * decoded on the scan's executor, in the part under the viewfinder and, failing that, turned a
     * quarter. The first code found ends the scan on the UI thread; frames arriving meanwhile are
     * dropped.
     */
    @Override
    public void onFrame(byte[] data, int width, int height, int rowStride) {
        BarcodeScanner scan = (BarcodeScanner) target;
        String id = (String) extra;
        ExecutorService executor = scan.executor;
        // A null executor means the scan has stopped. busy keeps at most one decode in flight, and
        // resultSent stops all work once a code has been found.
        if (executor == null || scan.resultSent || scan.busy) {
            return;
        }
        scan.busy = true;
        // The worker gets its own copy, so later writes into data cannot change the frame being
        // decoded.
        byte[] frame = data.clone();
        // The view size is captured on the calling thread, so the decode uses the size at the
        // moment the frame arrived.
        int viewWidth = scan.viewWidth;
        int viewHeight = scan.viewHeight;
        try {
            executor.execute(() -> {
                try {
                    com.google.zxing.Result result = ShellUtilsKt.decodeFrame(scan.reader, frame, width, height, rowStride, viewWidth, viewHeight, true);
                    // resultSent is set before posting, which makes onFrame drop every later frame
                    // and lets only one result be sent.
                    if (result != null && !scan.resultSent) {
                        scan.resultSent = true;
                        scan.activity.runOnUiThread(new ActionRunnable(scan, id, result, 1));
                    }
                } finally {
                    // busy is cleared even if decodeFrame throws; otherwise no further frame would
                    // ever be taken.
                    scan.busy = false;
                }
            });
        } catch (RejectedExecutionException stopped) {
            // The scan ended and its executor was shut down.
            scan.busy = false;
        }
    }
}
