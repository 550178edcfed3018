package e0;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.bridge.ActionRunnable;
import app.bridge.ShellController;
import app.shell.util.ShellUtilsKt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * One class in three roles, picked by a:
 * <ul>
 * <li>3, the review manager: b is the review service client (j.g_2), c the main-thread Handler
 * that review results come back on;</li>
 * <li>2, the test review manager: b is the Context, c the review info it handed out;</li>
 * <li>1, the scan frame sink: b is the scan (ShellController), c the scan's callback id.</li>
 * </ul>
 */
public final class f_2 implements scanner.ImageSink {
    public final int a;
    public final Object b;
    public Object c;

    public f_2(Object b, Object c, int a) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public f_2(Context context) {
        this(context, null, 2);
    }

    public f_2(j.g_2 review) {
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
        ShellController scan = (ShellController) b;
        String id = (String) c;
        ExecutorService executor = scan.executor;
        if (executor == null || scan.destroyed || scan.loading) {
            return;
        }
        scan.loading = true;
        byte[] frame = data.clone();
        int viewWidth = scan.scanState;
        int viewHeight = scan.scanCount;
        try {
            executor.execute(() -> {
                try {
                    com.google.zxing.Result result = ShellUtilsKt.decodeFrame(scan.jsonStore, frame, width, height, rowStride, viewWidth, viewHeight, true);
                    if (result != null && !scan.destroyed) {
                        scan.destroyed = true;
                        scan.activity.runOnUiThread(new ActionRunnable(scan, id, result, 1));
                    }
                } finally {
                    scan.loading = false;
                }
            });
        } catch (RejectedExecutionException stopped) {
            // The scan ended and its executor was shut down.
            scan.loading = false;
        }
    }
}
