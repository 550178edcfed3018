/*
 * Runs on the UI thread after a download save and shows a short toast. Its text comes from
 * ErrorMessages.text.
 */
package app.bridge;

import android.widget.Toast;

import com.garvora.shell.MainActivity;

/**
 * Tells the user on the UI thread how a download save ended: "Saved: <location>", or
 * "Could not save <name>" when the location is null. Mode 0 comes from a data URL, mode 1 from a
 * bundled asset; both read the same way.
 */
public final class SaveResultNotifier implements Runnable {
    public final MainActivity activity;
    public final String savedLocation;
    public final String name;
    /**
     * mode does not change the text.
     */
    public final int mode;

    public SaveResultNotifier(MainActivity activity, String savedLocation, String name, int mode) {
        this.activity = activity;
        this.savedLocation = savedLocation;
        this.name = name;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // A null savedLocation means the save failed. For example, the location "/Pictures/a.png"
        // shows SAVED's text followed by ": /Pictures/a.png".
        String text = this.savedLocation != null
                ? ErrorMessages.text(ErrorScreen.SAVED) + ": " + this.savedLocation
                : ErrorMessages.text(ErrorScreen.SAVE_FAILED) + " " + this.name;
        Toast.makeText(this.activity, text, Toast.LENGTH_SHORT).show();
    }
}
