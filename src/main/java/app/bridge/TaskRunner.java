/*
 * Runs one of four small jobs chosen by mode, casting target and argument to the types that mode
 * needs. Mode 0 copies a laid-out holder's size into a BarcodeScanner. Modes 1 and 2 invoke a task
 * and turn any Exception it throws into an "fhta:error" event on the activity; mode 1 does so only
 * while the activity is not finishing. Any other mode invokes a task and then releases a
 * CountDownLatch, so a thread waiting on it resumes once the task ends.
 */
package app.bridge;

import android.view.View;
import android.widget.FrameLayout;

import com.garvora.shell.MainActivity;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

public final class TaskRunner implements Runnable {
    /**
     * The values 0, 1 and 2 select their cases; every other value takes the latch path.
     */
    public final int mode;
    public final Object target;   // holder view (mode 0), bridge (mode 1) or task (modes 2 and 3)
    public final Object argument; // controller (mode 0), task (mode 1), bridge (mode 2) or latch (mode 3)

    public TaskRunner(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override public void run() {
        try {
            switch (mode) {
                case 0: {
                    FrameLayout holder = (FrameLayout) target;
                    BarcodeScanner controller = (BarcodeScanner) argument;
                    // Record the holder's size once it has been laid out.
                    if (holder.getWidth() > 0 && holder.getHeight() > 0) {
                        controller.viewWidth = holder.getWidth();
                        controller.viewHeight = holder.getHeight();
                    }
                    return;
                }
                case 1: {
                    DeviceBridge bridge = (DeviceBridge) target;
                    Function0<?> task = (Function0<?>) argument;
                    // While the activity is finishing, the task is dropped without any event.
                    if (!bridge.activity.isFinishing()) {
                        try {
                            task.invoke();
                        } catch (Exception setupError) {
                            MainActivity activity = bridge.activity;
                            JSONObject data = new JSONObject();
                            String name = setupError.getClass().getSimpleName();
                            String message = setupError.getMessage();
                            // Example: an IllegalStateException with message "bad" gives
                            // "IllegalStateException: bad", and a null message leaves
                            // "IllegalStateException: ". Errors are not caught and propagate.
                            data.put("message", name + ": " + (message == null ? "" : message));
                            activity.dispatchEvent("fhta:error", data);
                        }
                    }
                    return;
                }
                case 2: {
                    Function0<?> setupCheck = (Function0<?>) target;
                    WebBridge runOnMainThread = (WebBridge) argument;
                    try {
                        setupCheck.invoke();
                    } catch (Exception setupError) {
                        MainActivity activity = runOnMainThread.activity;
                        JSONObject data = new JSONObject();
                        String name = setupError.getClass().getSimpleName();
                        String message = setupError.getMessage();
                        data.put("message", name + ": " + (message == null ? "" : message));
                        activity.dispatchEvent("fhta:error", data);
                    }
                    return;
                }
                default: {
                    Function0<?> runnable = (Function0<?>) target;
                    CountDownLatch signalDone = (CountDownLatch) argument;
                    try {
                        runnable.invoke();
                    } finally {
                        // Placed in finally so the latch opens even when the task throws; that
                        // exception still propagates to the caller of run.
                        signalDone.countDown();
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            // Only data.put can throw this; it is rethrown unchanged because run cannot declare
            // it.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows {@code error} unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}
