package app.bridge;

import com.garvora.shell.MainActivity;

/**
 * The bridge as the Java tasks hold it: its activity, the notification call and the notification
 * result event. WebBridge is the one implementation.
 */
public abstract class BridgeHost {
    public final MainActivity activity;

    public BridgeHost(MainActivity activity) {
        this.activity = activity;
    }

    public abstract void showNotification(int id, String title, String body, String bigText);

    public static void reportNotificationResult(BridgeHost bridge, int id, boolean ok, String error) {
        WebBridge.reportNotificationResult((WebBridge) bridge, id, ok, error);
    }
}
