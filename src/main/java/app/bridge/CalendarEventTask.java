/*
 * Opens a prefilled calendar insert screen with the captured title, times, location and
 * description, but only while the host activity reports a local page; otherwise invoking it does
 * nothing. It returns Unit, so it can run wherever a Kotlin no-argument function is expected.
 */
package app.bridge;

import android.content.Intent;
import android.provider.CalendarContract;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CalendarEventTask implements Function0 {
    public final BridgeHost host;
    public final String title;
    public final long begin;
    public final long end;
    public final String location;
    public final String description;

    public CalendarEventTask(BridgeHost host, String title, long begin, long end, String location, String description) {
        this.host = host;
        this.title = title;
        this.begin = begin;
        this.end = end;
        this.location = location;
        this.description = description;
    }

    @Override
    public final Object invoke() {
        // Example for the end time below: begin 1000 with end 1000 or 500 sends endTime 3601000,
        // while end 5000 is sent as given.
        if (this.host.activity.isLocalPage()) {
            // An end time not after the start defaults to a one-hour event
            Intent insert = new Intent("android.intent.action.INSERT", CalendarContract.Events.CONTENT_URI).putExtra("title", this.title).putExtra("beginTime", this.begin).putExtra("endTime", this.end > this.begin ? this.end : this.begin + 3600000).putExtra("eventLocation", this.location).putExtra("description", this.description);
            // The message passed along is for the case where no installed app accepts the insert
            // intent.
            this.host.activity.tryStartActivity(insert, "No calendar app found");
        }
        return Unit.INSTANCE;
    }
}
