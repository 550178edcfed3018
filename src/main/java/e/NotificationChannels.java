package e;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The app's one notification channel (API 26 and later). */
public final class NotificationChannels {
    public static final String ID = "fhta_default";
    public static final String NAME = "Notifications";

    private NotificationChannels() {
    }

    /** Nothing needs setting up before the channel is built. */
    public static void prepareChannel() {
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(ID, NAME, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, ID);
    }
}
