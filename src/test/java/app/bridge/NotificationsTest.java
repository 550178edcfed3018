/*
 * Checks immediate and scheduled notifications through the AndroidApp bridge. Scheduled ones are
 * stored as JSON under their id in the fhta_alarms preferences and set with AlarmManager. The
 * alarm and boot Host commands play the system firing an alarm or a reboot. grantedHost grants
 * POST_NOTIFICATIONS in the Robolectric shadow before the Host starts, so those tests skip the
 * prompt.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import com.garvora.shell.Host;
import com.garvora.shell.ShellRunner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(ShellRunner.class)
public class NotificationsTest {
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences alarms() {
        return app().getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE);
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    private static Host grantedHost() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Host.start();
    }

    @Test
    public void showAsksForThePermissionAndReportsEitherAnswer() {
        Host host = Host.start();
        // Without the permission, showing first requests POST_NOTIFICATIONS and answers only with
        // the result.
        assertTrue(host.run("AndroidApp.showNotification(5,\"Hi\",\"Body\",\"\")").contains("POST_NOTIFICATIONS"));
        String out = host.run("deny");
        assertTrue(out, out.contains("\"fhta:notification\",{detail:{\"id\":5,\"ok\":false,\"error\""));
        host.run("AndroidApp.showNotification(5,\"Hi\",\"Body\",\"\")");
        out = host.run("grant");
        assertTrue(out, out.contains("\"fhta:notification\",{detail:{\"id\":5,\"ok\":true}}"));
        assertTrue(out, out.contains("notification 5: Hi / Body"));
    }

    @Test
    public void scheduleStoresAndSetsTheAlarmExactOnlyWhenAllowed() {
        Host host = grantedHost();
        String out = host.run("AndroidApp.scheduleNotification(1,\"T\",\"B\",60000,\"https://x.test/a\",0,true)");
        // Exact alarms are not allowed at first, so the first schedule falls back to inexact with
        // a warning; once the shadow allows them, the second is exact.
        assertTrue(out, out.contains("\"id\":1,\"ok\":true,\"mode\":\"inexact\",\"warning\""));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        out = host.run("AndroidApp.scheduleNotification(2,\"T\",\"B\",60000,null,0,true)");
        assertTrue(out, out.contains("{\"id\":2,\"ok\":true,\"mode\":\"exact\"}"));
        assertEquals(2, shadowOf(alarmManager()).getScheduledAlarms().size());
        assertTrue(alarms().getString("1", "").contains("\"url\":\"https:\\/\\/x.test\\/a\""));
        assertTrue(host.run("AndroidApp.canScheduleExact()").contains("returned: true"));
    }

    @Test
    public void firedAlarmsShowTheirNotificationAndATapOpensTheUrl() throws Exception {
        Host host = grantedHost();
        host.run("AndroidApp.scheduleNotification(1,\"Once\",\"b1\",1000,\"https://appassets.androidplatform.net/a.html\",0,false)");
        host.run("AndroidApp.scheduleNotification(2,\"Every\",\"b2\",5000,\"\",60000,false)");
        // at2 is when notification 2 is due, read back from its stored entry.
        long at2 = new JSONObject(alarms().getString("2", null)).getLong("at");
        assertTrue(host.run("alarm").contains("notification 1: Once / b1"));
        // The first alarm showed notification 1; the second shows notification 2, whose 60000 ms
        // repeat sets its next alarm at at2 + 60000.
        String out = host.run("alarm");
        assertTrue(out, out.contains("notification 2: Every / b2") && out.contains("alarm set: at " + (at2 + 60000)));
        JSONArray list = new JSONArray(host.run("AndroidApp.listNotifications()").substring("returned: ".length()));
        // The one-shot entry is gone once fired, leaving only the repeating id 2.
        assertEquals(1, list.length());
        assertEquals(2, list.getJSONObject(0).getInt("id"));
        // Tapping notification 1 opens a VIEW intent for its URL, and the page loads it.
        out = host.run("notification 1");
        assertTrue(out, out.contains("opens: android.intent.action.VIEW https://appassets.androidplatform.net/a.html"));
        assertTrue(out, out.contains("page: https://appassets.androidplatform.net/a.html"));
    }

    @Test
    public void bootFiresPastDueAlarmsInWholeStepsAndSkipsBadEntries() throws Exception {
        Host host = grantedHost();
        long now = System.currentTimeMillis();
        // Entry 4 is 250000 ms overdue with a 100000 ms repeat, entry 3 is ten minutes ahead, and
        // entry 5 is not JSON.
        long past = now - 250_000;
        alarms().edit()
                .putString("3", new JSONObject().put("id", 3).put("title", "Later").put("at", now + 600_000).toString())
                .putString("4", new JSONObject().put("id", 4).put("title", "Due").put("at", past).put("repeat", 100_000).toString())
                .putString("5", "not json").commit();
        String out = host.run("boot");
        long after = System.currentTimeMillis();
        // Boot shows the due entry 4, sets entry 3's alarm again and skips entry 5 without
        // failing.
        assertTrue(out, out.contains("notification 4: Due") && out.contains("alarm set: at " + (now + 600_000)));
        long next = new JSONObject(alarms().getString("4", null)).getLong("at");
        // The next time advances from past in whole repeats until it lies ahead: −150000, −50000,
        // then now + 50000. That value is a multiple of 100000 after past and within one repeat of
        // after.
        assertTrue(next > after - 1 && next <= after + 100_000 && (next - past) % 100_000 == 0);
        assertEquals(2, new JSONArray(host.run("AndroidApp.listNotifications()").substring("returned: ".length())).length());
    }

    @Test
    public void appStartSetsStoredAlarmsAgain() throws Exception {
        alarms().edit().putString("6", new JSONObject().put("id", 6).put("at", System.currentTimeMillis() + 600_000).toString()).commit();
        // Starting the app sets the stored future alarm again without a boot broadcast.
        Host.start();
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
    }

    @Test
    public void cancelRemovesTheEntryTheAlarmAndTheShownNotification() {
        Host host = grantedHost();
        // A delay of 0 with a 60000 ms repeat fires on the next alarm command and leaves a next
        // alarm set.
        host.run("AndroidApp.scheduleNotification(1,\"T\",\"B\",0,\"\",60000,false)");
        host.run("alarm");
        host.run("AndroidApp.showNotification(9,\"S\",\"s\",\"\")");
        String out = host.run("AndroidApp.cancelNotification(1)");
        assertTrue(out, out.contains("notification 1 removed"));
        // Cancelling id 1 removes the shown notification, its alarm and its stored entry together.
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        assertFalse(alarms().contains("1"));
        // cancelAllNotifications removes notification 9, which was shown directly and never
        // stored.
        assertTrue(host.run("AndroidAppExt.cancelAllNotifications()").contains("notification 9 removed"));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, nm.getActiveNotifications().length);
    }
}
