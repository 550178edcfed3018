/*
 * Keeps the state of one barcode scan: the overlay over the activity, the camera session, the
 * executor and reader used for decoding, and the id of the page request awaiting an answer.
 * Several fields are volatile because they are read and written from more than one thread.
 * finishScan tears all of this down and answers the request at most once per pending id. addButton
 * and dp build the overlay's controls in pixels.
 */
package app.bridge;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvora.shell.MainActivity;
import com.google.zxing.MultiFormatReader;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public final class BarcodeScanner {

    public final MainActivity activity;
    public FrameLayout overlayLayout;
    public CameraController camera;
    public int frameCount;
    public volatile ExecutorService executor;
    public volatile boolean busy;
    public volatile boolean resultSent;
    public volatile int viewHeight;
    public volatile int viewWidth;
    public volatile String pendingId;

    /**
     * One MultiFormatReader is made per scanner and reused for every scan it runs.
     */
    public MultiFormatReader reader;

    public BarcodeScanner(MainActivity activity) {
        this.activity = activity;
        this.reader = new MultiFormatReader();
    }

    /**
     * Adds a pill-shaped button, white text on a translucent black background, that runs onClick,
     * to the layout with its own gravity. Its top and bottom margins are 16dp plus the given
     * inset, so the button clears system bars.
     */
    public static final void addButton(BarcodeScanner scanner, FrameLayout layout, int topInset, int bottomInset, String text, int gravity, kotlin.jvm.functions.Function0 onClick) {
        TextView button = new TextView(scanner.activity);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        button.setPadding(scanner.dp(18), scanner.dp(12), scanner.dp(18), scanner.dp(12));
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(scanner.dp(24));
        pill.setColor(Color.argb(140, 0, 0, 0));
        button.setBackground(pill);
        // The Kotlin Function0's return value is discarded; only its side effect matters.
        button.setOnClickListener(view -> onClick.invoke());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // Side margins are a fixed 20dp. At density 2 with a 48 px top inset, the top margin is 32
        // + 48 = 80 px.
        params.setMargins(scanner.dp(20), scanner.dp(16) + topInset, scanner.dp(20), scanner.dp(16) + bottomInset);
        layout.addView(button, params);
    }

    /**
     * dp to pixels, truncated toward zero. For example, 18 at density 2.75 gives 49.5, which becomes 49.
     */
    public final int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Tears down the camera session, executor and overlay, then reports the result. The scan id is
     * read first because it is cleared before dispatch.
     */
    public final void finishScan(JSONObject result) throws JSONException {
        String id = pendingId;
        // Set before release so other threads reading the volatile flag see that teardown has
        // begun.
        this.resultSent = true;
        CameraController session = camera;
        if (session != null) {
            // The camera is released before the executor stops, so no new frames are produced
            // while decode work is cancelled.
            session.release();
        }
        camera = null;
        ExecutorService service = executor;
        if (service != null) {
            // shutdownNow interrupts running decode tasks and drops queued ones, so no later frame
            // can start another decode.
            service.shutdownNow();
        }
        // Nulling camera and executor here means a repeated call finds nothing to release or shut
        // down.
        executor = null;
        this.busy = false;
        View layout = overlayLayout;
        // Removes the overlay only when its parent is a ViewGroup. A detached overlay is just
        // dropped.
        if (layout != null) {
            ViewParent parent = layout.getParent();
            ViewGroup parentGroup = null;
            if (parent instanceof ViewGroup) {
                parentGroup = (ViewGroup) parent;
            }
            if (parentGroup != null) {
                parentGroup.removeView(layout);
            }
        }
        overlayLayout = null;
        pendingId = null;
        // A second call finds pendingId null and dispatches nothing. put adds "id" to the caller's
        // object.
        if (id != null) {
            activity.dispatchEvent("fhta:scan", result.put("id", id));
        }
    }
}
