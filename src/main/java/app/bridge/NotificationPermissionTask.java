package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * On grant it shows the notification with the captured id, title, body and bigText. On denial it
 * reports failure for that id with permission_denied and shows nothing.
 */
public final class NotificationPermissionTask implements Function1 {
    public final BridgeHost host;
    public final int id;
    public final String title;
    public final String body;
    public final String bigText;

    public NotificationPermissionTask(int id, BridgeHost host, String title, String body, String bigText) {
        this.id = id;
        this.host = host;
        this.title = title;
        this.body = body;
        this.bigText = bigText;
    }

    @Override
    public final Object invoke(Object granted) {
        boolean allGranted = ((Boolean) granted).booleanValue();
        if (allGranted) {
            this.host.showNotification(this.id, this.title, this.body, this.bigText);
        } else {
            WebBridge.reportNotificationResult((WebBridge) this.host, this.id, false, "permission_denied");
        }
        return Unit.INSTANCE;
    }
}
