package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * On grant it shows the notification with the captured id, title, body and extra. On denial it
 * reports failure for that id with permission_denied and shows nothing.
 */
public final class NotificationPermissionTask implements Function1 {
    public final BridgeHost this$0;
    public final int $id;
    public final String $title;
    public final String $body;
    public final String $extra;

    public NotificationPermissionTask(int i, BridgeHost bridgeHost, String str, String str2, String str3) {
        this.$id = i;
        this.this$0 = bridgeHost;
        this.$title = str;
        this.$body = str2;
        this.$extra = str3;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean allGranted = ((Boolean) obj).booleanValue();
        if (allGranted) {
            this.this$0.showNotification(this.$id, this.$title, this.$body, this.$extra);
        } else {
            WebBridge.reportNotificationResult((WebBridge) this.this$0, this.$id, false, "permission_denied");
        }
        return Unit.INSTANCE;
    }
}
