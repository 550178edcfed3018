/*
 * Gives Java code a typed handle on the bridge: the activity it serves and an abstract call that
 * posts a notification with an id, title, body and expanded text.
 */
package app.bridge;

import com.garvora.shell.MainActivity;

/**
 * The bridge as the Java tasks hold it: its activity and the notification call. WebBridge is the
 * one implementation.
 */
public abstract class BridgeHost {
    public final MainActivity activity;

    public BridgeHost(MainActivity activity) {
        this.activity = activity;
    }

    public abstract void showNotification(int id, String title, String body, String bigText);
}
