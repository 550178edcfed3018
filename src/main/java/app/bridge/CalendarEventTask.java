package app.bridge;

import android.content.Intent;
import android.provider.CalendarContract;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Opens the calendar insert screen prefilled with the event, only while on a local page.
 */
public final class CalendarEventTask implements Function0 {
    public final BridgeHost this$0;
    public final String $title;
    public final long $begin;
    public final long $end;
    public final String $location;
    public final String $desc;

    public CalendarEventTask(BridgeHost bridgeHost, String str, long j, long j2, String str2, String str3) {
        this.this$0 = bridgeHost;
        this.$title = str;
        this.$begin = j;
        this.$end = j2;
        this.$location = str2;
        this.$desc = str3;
    }

    @Override
    public final Object invoke() {
        if (this.this$0.activity.isLocalPage()) {
            // An end time not after the start defaults to a one-hour event
            Intent putExtra = new Intent("android.intent.action.INSERT", CalendarContract.Events.CONTENT_URI).putExtra("title", this.$title).putExtra("beginTime", this.$begin).putExtra("endTime", this.$end > this.$begin ? this.$end : this.$begin + 3600000).putExtra("eventLocation", this.$location).putExtra("description", this.$desc);
            this.this$0.activity.tryStartActivity(putExtra, "No calendar app found");
        }
        return Unit.INSTANCE;
    }
}
