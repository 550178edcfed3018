/*
 * Drives the real MainActivity under Robolectric through a small command language. run trims a
 * line and command dispatches its first word to a handler that plays the page, the WebView, the
 * user, a device or the system. settle then idles the main looper and calls report, which turns
 * each newly observed effect into a line of log: recorded WebView calls, toasts, dialogs, started
 * activities, speech, notifications, downloads, alarms and cancelled JS dialogs. Loads the app
 * makes are fed back through navigate, so the client callbacks run in the order a WebView would
 * run them. The seen sets and counters persist across commands so each effect is reported once,
 * and activity is re-read from controller on every settle round.
 */
package com.garvora.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The host side of the app under Robolectric: starts the real MainActivity and plays the page's and the
 * WebView's part (bridge calls as the page script makes them, navigations, load errors), the user's
 * (back, clicks, permission answers) and the system's (intents, results), and reports what the app did.
 */
public class Host {
    public final ActivityController<MainActivity> controller;
    public MainActivity activity; // the controller's current one: recreate() replaces it
    private final StringBuilder log = new StringBuilder();
    /**
     * Index into Robolectric's list of shown toasts: everything before it has been reported.
     */
    private int toastsSeen;
    /**
     * Dialogs are tracked by identity, so two distinct dialogs are never merged by equals.
     */
    private final Set<Dialog> dialogsSeen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Hashes of id, title, text and post time, so a notification reposted with new content under
     * the same id is reported again.
     */
    private final Set<Integer> notificationsSeen = new HashSet<>();
    /**
     * Ids that were active at the previous report, used to notice removals.
     */
    private final Set<Integer> notificationsShown = new HashSet<>();
    /**
     * The speech engine already answered with onInit, and how many of its spoken texts have been
     * reported.
     */
    private android.speech.tts.TextToSpeech ttsStarted;
    private int spokenSeen;
    /**
     * Keys of trigger time, interval and operation, so an alarm set again differently is reported
     * anew.
     */
    private final Set<String> alarmsSeen = new HashSet<>();
    private boolean finishSeen;

    private Host(Intent intent) {
        // Discards WebView calls recorded before this host's activity exists, so the first report
        // shows only its own.
        RecordingWebView.take();
        // Network, device id and battery are set before the activity is built, so onCreate already
        // sees them.
        online();
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f2c9a1e7b3d4068");
        battery("85");
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.get();
        // setup runs the activity through create, start and resume. settle then reports what it
        // did at start-up into the log.
        controller.setup();
        settle();
    }

    /** Starts MainActivity as the launcher does (or with the given intent). */
    public static Host start(Intent intent) {
        return new Host(intent);
    }

    public static Host start() {
        return new Host(null);
    }

    /** Starts MainActivity with its start-up output read, for tests of what comes after. */
    public static Host started() {
        // Drops the start-up report, so the first run returns only what its command caused.
        Host host = new Host(null);
        host.output();
        return host;
    }

    /** Fails unless out holds each of wants. */
    public static void has(String out, String... wants) {
        // The failure message names the missing text and shows the whole output, which the
        // assertion alone would not.
        for (String want : wants) {
            if (!out.contains(want)) throw new AssertionError(want + " in:\n" + out);
        }
    }

    /** Runs one command line and returns what the app did. */
    public String run(String line) {
        // Blank lines and lines starting with # run nothing but still settle.
        line = line.trim();
        try {
            if (!line.isEmpty() && !line.startsWith("#")) command(line);
        } catch (Throwable e) {
            // Bridge calls go through reflection, which wraps the app's own exception. It is
            // unwrapped so the line names what the app threw. Errors become output lines and do
            // not fail the test.
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            say("error: " + cause);
        }
        settle();
        String out = log.toString();
        log.setLength(0);
        return out;
    }

    /** Runs the command, then lets the app's worker threads run until the output shows what is wanted. */
    public String runUntil(String command, String wanted) {
        // Polls with up to 100 "wait 1" commands, each also settling. The output gathered so far
        // is returned even if wanted never appears, leaving the check to the caller.
        String out = run(command);
        for (int i = 0; i < 100 && !out.contains(wanted); i++) out += run("wait 1");
        return out;
    }

    /** What the app did since the last command (start-up included). */
    public String output() {
        String out = log.toString();
        log.setLength(0);
        return out;
    }

    void say(String text) {
        log.append(text).append('\n');
    }

    private void command(String line) throws Exception {
        // For example, "drag 5 200 300 200" gives word "drag" and rest "5 200 300 200". Bridge
        // calls are caught before the switch because their first word holds the method and
        // arguments.
        String word = line.split("\\s+", 2)[0];
        String rest = line.length() > word.length() ? line.substring(word.length()).trim() : "";
        if (word.startsWith("AndroidApp.") || word.startsWith("AndroidAppExt.")) {
            call(line);
            return;
        }
        switch (word) {
            case "load": navigate(webView(), rest, true); break;
            case "fail": fail(rest); break;
            case "back": activity.onBackPressed(); break;
            case "click": click(rest); break;
            case "intent": controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))); break;
            case "result": result(rest); break;
            case "grant": answerPermissions(true); break;
            case "deny": answerPermissions(false); break;
            case "pause": controller.pause().stop(); break;
            case "resume": controller.restart().resume(); break;
            case "screen": screen(activity.getWindow().getDecorView(), ""); screenDialog(); break;
            // A vertical drag at x=100 dp, from 20 dp down by the given number of dp.
            case "pull": drag(webView(), 100, 20, 100, 20 + Float.parseFloat(rest)); break;
            case "tap": tap(rest); break;
            case "bars": bars(); break;
            case "night": night(rest.equals("on")); break;
            case "title": shadowOf(webView()).getWebChromeClient().onReceivedTitle(webView(), rest); break;
            case "drag": {
                String[] p = rest.split("\\s+");
                drag(webView(), Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]));
                break;
            }
            case "alarm": fireNextAlarm(); break;
            case "boot": RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            case "notification": tapNotification(Integer.parseInt(rest)); break;
            // The looper clock moves on first, then real time passes so the app's worker threads
            // get the same time.
            case "wait": ShadowLooper.idleMainLooper(Long.parseLong(rest), java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(Long.parseLong(rest)); break;
            case "stall": stall(rest); break;
            case "fetch": fetch(rest); break;
            case "httperror": httpError(rest); break;
            case "sslerror": sslError(); break;
            case "crash": crash(); break;
            case "network": network(rest.equals("on")); break;
            case "battery": battery(rest); break;
            // The first word is the URL; the value may contain spaces because the split stops
            // after two parts.
            case "cookie": android.webkit.CookieManager.getInstance().setCookie(rest.split("\\s+", 2)[0], rest.split("\\s+", 2)[1]); break;
            case "download": download(rest); break;
            case "choose": choose(rest); break;
            case "chooser-camera": chooserCamera(); break;
            case "webpermission": webPermission(rest); break;
            case "jsdialog": jsDialog(rest); break;
            case "popup": popup(rest); break;
            case "video": video(); break;
            case "apps": apps(rest); break;
            case "location": location(rest); break;
            case "place": HostGeocoder.setPlace(rest); break;
            case "mic": mic(Integer.parseInt(rest)); break;
            case "nfc": nfc(rest); break;
            case "nfc-tag": nfcTag(rest); break;
            case "biometric": biometric(rest); break;
            case "camera": camera(rest); break;
            case "surface": surface(activity.getWindow().getDecorView()); cameraIdle(); break;
            case "frame": frame(rest); break;
            case "photo": photo(rest); break;
            case "sensor": sensor(rest.split("\\s+")); break;
            // Everything before the last space is the first argument, and the last word is the
            // second.
            case "contact": HostContacts.install(activity, rest.substring(0, rest.lastIndexOf(' ')), rest.substring(rest.lastIndexOf(' ') + 1)); break;
            case "httpserver": httpServer(); break;
            default: say("unknown command: " + word);
        }
    }

    // ---- the page's part: calls on the JavaScript interfaces ----

    /** The object the app registered under the given JavaScript name. */
    public Object bridge(String name) {
        // The object the app passed to addJavascriptInterface under that name, or null.
        return shadowOf(webView()).getJavascriptInterface(name);
    }

    private void call(String line) throws Exception {
        int dot = line.indexOf('.');
        int open = line.indexOf('(');
        if (open < 0 || !line.endsWith(")")) throw new IllegalArgumentException("write Name.method(args...)");
        String name = line.substring(0, dot);
        String method = line.substring(dot + 1, open).trim();
        JSONArray args = new JSONArray("[" + line.substring(open + 1, line.length() - 1) + "]");
        Object target = bridge(name);
        if (target == null) {
            say(name + " is not registered");
            return;
        }
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length()
                    || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[args.length()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < values.length; i++) values[i] = convert(args.isNull(i) ? null : args.get(i), types[i]);
            Object result = m.invoke(target, values);
            if (m.getReturnType() != void.class) say("returned: " + result);
            return;
        }
        say("no @JavascriptInterface " + name + "." + method + " with " + args.length() + " arguments");
    }

    /**
     * Narrows JSON numbers to the parameter's primitive type and turns a string such as "true"
     * into a boolean. Strings accept any value by its text form; other types get the JSON value
     * unchanged.
     */
    private static Object convert(Object v, Class<?> type) {
        if (type == String.class) return v == null ? null : String.valueOf(v);
        if (type == int.class) return ((Number) v).intValue();
        if (type == long.class) return ((Number) v).longValue();
        if (type == double.class) return ((Number) v).doubleValue();
        if (type == float.class) return ((Number) v).floatValue();
        if (type == boolean.class) return v instanceof Boolean ? v : Boolean.parseBoolean(String.valueOf(v));
        return v;
    }

    // ---- the WebView's part ----

    public WebView webView() {
        // The first WebView in a depth-first walk of the activity's window.
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    private static <T> T find(View view, Class<T> type) {
        // Pre-order: a view is checked before its children, and the first match found is returned.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return request(url, mainFrame, gesture, "GET");
    }

    /**
     * A request as the WebView would pass it: never a redirect, with no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** A navigation as the WebView makes it: a link (fromLink) may be taken by the app first. */
    void navigate(WebView view, String url, boolean fromLink) {
        // Without a client nothing would react to the page, so nothing is played.
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null) return;
        // Only a link can be taken by the app. Loads the app started itself skip
        // shouldOverrideUrlLoading, as the WebView does for them.
        if (fromLink && client.shouldOverrideUrlLoading(view, request(url, true, true))) {
            say("link taken by the app: " + url);
            return;
        }
        // Loads reported by report are already in history, so only links add an entry here.
        if (fromLink) shadowOf(view).pushEntryToHistory(url);
        say("page: " + url);
        client.onPageStarted(view, url, null);
        // The main-frame request goes to shouldInterceptRequest after onPageStarted, as in the
        // WebView. A null response means the app leaves the page to the network.
        WebResourceResponse response = client.shouldInterceptRequest(view, request(url, true, false));
        if (response == null) {
            say("  (not served by the app: the WebView would fetch it)");
        } else {
            say("  " + response.getStatusCode() + " " + response.getMimeType() + ": " + body(response));
        }
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        ((RecordingWebView) org.robolectric.shadow.api.Shadow.extract(view)).progress = 100;
        if (chrome != null) chrome.onProgressChanged(view, 100);
        client.onPageFinished(view, url);
    }

    private static String body(WebResourceResponse response) {
        try (InputStream in = response.getData()) {
            if (in == null) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reading stops once about 2 MiB (1 << 21 bytes) are held, so a large asset cannot
            // fill the log.
            for (int n; (n = in.read(buf)) > 0 && out.size() < (1 << 21); ) out.write(buf, 0, n);
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
            // Whitespace runs become one space. Text over 500 characters keeps its first 200 and
            // last 300: a 1000-character body prints as 200 + " … " + 300.
            return text.length() > 500 ? text.substring(0, 200) + " … " + text.substring(text.length() - 300) : text;
        } catch (Exception e) {
            return "(" + e + ")";
        }
    }

    private void fail(String rest) {
        // For example, "fail -6 net::ERR_CONNECTION_REFUSED" gives code -6 and that description.
        // The error is reported for the view's current URL as a main-frame failure.
        String[] parts = rest.split("\\s+", 2);
        int code = Integer.parseInt(parts[0]);
        String description = parts.length > 1 ? parts[1] : "";
        WebView view = webView();
        String url = view.getUrl();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
        shadowOf(view).getWebViewClient().onReceivedError(view, request(url, true, false), error);
    }

    /** Lets the main looper run, with the app's worker threads, and reports what the app did. */
    public void settle() {
        // Stops after five quiet rounds in a row or 300 rounds in all. Any new effect resets the
        // quiet count, so chains of effects, such as a load that starts a script, are followed to
        // their end.
        for (int quiet = 0, rounds = 0; quiet < 5 && rounds < 300; rounds++) {
            ShadowLooper.idleMainLooper();
            activity = controller.get();
            boolean busy = report();
            if (busy) quiet = 0; else quiet++;
            if (!busy) {
                // Only quiet rounds sleep, giving worker threads 40 ms to post their results. An
                // idle settle therefore takes about 200 ms.
                try { Thread.sleep(40); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
    }

    private boolean report() {
        boolean busy = false;
        // Kind "js" is evaluated script, "data" is a page given as text, and "print" is a print
        // job. Any other kind is a navigation the app asked for, such as a load, and is played
        // through navigate.
        for (RecordingWebView.Call c : RecordingWebView.take()) {
            busy = true;
            if (c.kind.equals("js")) {
                say("script: " + shorten(c.arg));
            } else if (c.kind.equals("load") && c.arg.startsWith("javascript:")) {
                say("script: " + shorten(c.arg));
            } else if (c.kind.equals("data")) {
                showData(c.view, c.arg);
            } else if (c.kind.equals("print")) {
                say("print: " + c.arg);
            } else {
                say(c.kind.equals("load") ? "loaded: " + c.arg : c.kind + ": " + c.arg);
                // Pushed before navigate, which adds history only for links.
                if (c.kind.equals("load")) shadowOf(c.view).pushEntryToHistory(c.arg); // a loaded page is a new history entry
                navigate(c.view, c.arg, false);
            }
        }
        // Finishing is reported once, however many rounds still see it.
        if (activity.isFinishing() && !finishSeen) {
            busy = finishSeen = true;
            say("activity finished");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            busy = true;
            say("toast: " + org.robolectric.util.ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (dialogsSeen.add(d)) {
                busy = true;
                say("dialog: " + describe(d));
            }
        }
        Intent started;
        // Each started intent is taken from Robolectric's queue, so it is reported once.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            busy = true;
            say("activity started: " + describe(started));
        }
        // The system's speech engine: it starts (onInit SUCCESS) and says what the app gives it.
        android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A new engine instance gets onInit SUCCESS once, and its spoken-text count starts again
        // from zero.
        if (tts != null && tts != ttsStarted) {
            busy = true;
            ttsStarted = tts;
            spokenSeen = 0;
            shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        }
        for (List<String> spoken = tts == null ? new ArrayList<>() : shadowOf(tts).getSpokenTextList(); spokenSeen < spoken.size(); spokenSeen++) {
            busy = true;
            say("spoken: " + spoken.get(spokenSeen));
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Integer> shown = new HashSet<>();
        for (android.service.notification.StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            shown.add(sbn.getId());
            int key = (sbn.getId() + "|" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.when).hashCode();
            if (notificationsSeen.add(key)) {
                busy = true;
                say("notification " + sbn.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        // An id active at the last look but not now was cancelled by the app.
        for (int id : notificationsShown) {
            if (!shown.contains(id)) {
                busy = true;
                say("notification " + id + " removed");
            }
        }
        notificationsShown.clear();
        notificationsShown.addAll(shown);
        // The |= keeps busy true once any earlier section has found something.
        busy |= reportDownloads();
        busy |= reportJsCancel();
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // The operation's string form tells apart alarms with equal times but different
            // PendingIntents.
            String key = a.getTriggerAtMs() + "|" + a.getIntervalMs() + "|" + a.operation;
            if (alarmsSeen.add(key)) {
                busy = true;
                say("alarm set: at " + a.getTriggerAtMs() + (a.getIntervalMs() > 0 ? " every " + a.getIntervalMs() : "")
                        + (a.operation != null ? " -> " + describe(shadowOf(a.operation).getSavedIntent()) : ""));
            }
        }
        return busy;
    }

    private static String shorten(String s) {
        s = s.replaceAll("\\s+", " ");
        // Text over 700 characters keeps its first and last 300.
        return s.length() > 700 ? s.substring(0, 300) + " … " + s.substring(s.length() - 300) : s;
    }

    static String describe(Intent intent) {
        if (intent == null) return "null";
        // For example, "android.intent.action.SEND type=text/plain" followed by its extras. An
        // Intent extra, such as a chooser's target, is nested in brackets, and arrays of intents
        // are listed item by item.
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) sb.append(' ').append(intent.getData());
        if (intent.getType() != null) sb.append(" type=").append(intent.getType());
        if (intent.getComponent() != null) sb.append(" to ").append(intent.getComponent().getShortClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String k : extras.keySet()) {
                Object v = extras.get(k);
                if (v instanceof Intent) v = "[" + describe((Intent) v) + "]";
                if (v instanceof Object[]) v = java.util.Arrays.stream((Object[]) v)
                        .map(o -> o instanceof Intent ? "[" + describe((Intent) o) + "]" : String.valueOf(o)).collect(java.util.stream.Collectors.toList());
                sb.append(' ').append(k).append('=').append(v);
            }
        }
        return sb.toString();
    }

    private static String describe(Dialog d) {
        StringBuilder sb = new StringBuilder();
        // An AlertDialog shows its title, message, list items and the buttons that are visible and
        // have text. Any other dialog shows the visible texts of its views.
        if (d instanceof AlertDialog) {
            AlertDialog a = (AlertDialog) d;
            org.robolectric.shadows.ShadowAlertDialog s = shadowOf(a);
            if (s.getTitle() != null) sb.append("title=").append(s.getTitle()).append(' ');
            if (s.getMessage() != null) sb.append("message=").append(s.getMessage()).append(' ');
            CharSequence[] items = a.getListView() != null && a.getListView().getAdapter() != null ? s.getItems() : null;
            if (items != null) {
                sb.append("items=[");
                for (int i = 0; i < items.length; i++) sb.append(i > 0 ? ", " : "").append(items[i]);
                sb.append("] ");
            }
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (a.getButton(which) != null && a.getButton(which).getVisibility() == View.VISIBLE
                        && a.getButton(which).getText().length() > 0) {
                    sb.append("button=").append(a.getButton(which).getText()).append(' ');
                }
            }
        } else {
            List<String> texts = new ArrayList<>();
            texts(d.getWindow().getDecorView(), texts);
            sb.append(texts);
        }
        return sb.toString().trim();
    }

    private static void texts(View v, List<String> out) {
        // A hidden view hides its whole subtree, children included.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    // ---- the user's part ----

    private void click(String text) {
        // The latest showing dialog is searched first, its list items by exact text and then its
        // views. If nothing in it matches, the activity's views are searched instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog) {
                AlertDialog a = (AlertDialog) dialog;
                CharSequence[] items = a.getListView() != null && a.getListView().getAdapter() != null ? shadowOf(a).getItems() : null;
                if (items != null) {
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].toString().equals(text)) {
                            shadowOf(a).clickOnItem(i);
                            return;
                        }
                    }
                }
            }
            View v = findClickable(dialog.getWindow().getDecorView(), text);
            if (v != null) {
                v.performClick();
                return;
            }
        }
        View v = findClickable(activity.getWindow().getDecorView(), text);
        if (v == null) {
            say("nothing visible shows " + text);
            return;
        }
        v.performClick();
    }

    private static View findClickable(View v, String text) {
        // Matches a visible view by exact text or content description, then climbs to the nearest
        // ancestor with a click listener. A tab's label inside a clickable row therefore clicks
        // the row, and the view itself is returned when no ancestor listens.
        if (v.getVisibility() != View.VISIBLE) return null;
        boolean match = (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
                || (v.getContentDescription() != null && v.getContentDescription().toString().equals(text));
        if (match) {
            View c = v;
            while (c != null && !c.hasOnClickListeners()) {
                c = c.getParent() instanceof View ? (View) c.getParent() : null;
            }
            return c != null ? c : v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are searched from last to first, so a view drawn on top, such as an open
            // drawer over the content, wins over one beneath it.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = findClickable(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void screen(View v, String indent) {
        // One line per visible view, indented two spaces per level, for example TextView "Me"
        // color=#FFFF0000. A WebView's own children are not listed; its URL stands for its
        // contents.
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getClass().getSimpleName();
        StringBuilder sb = new StringBuilder(indent).append(name.isEmpty() ? v.getClass().getName() : name);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.getContentDescription() != null) sb.append(" [").append(v.getContentDescription()).append(']');
        if (v instanceof WebView) sb.append(" url=").append(((WebView) v).getUrl());
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" color=").append(hex(((TextView) v).getCurrentTextColor()));
        if (v.getBackground() instanceof android.graphics.drawable.ColorDrawable) sb.append(" bg=").append(hex(((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor()));
        say(sb.toString());
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) screen(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    private static String hex(int color) {
        // Eight hex digits of ARGB: 0xFF242424 prints as #FF242424.
        return String.format("#%08X", color);
    }

    /** The system bars as the app set them: the colour under each (the app draws edge to edge) and dark or light icons; the window's background. */
    private void bars() {
        // The app draws behind the system bars, so each bar's colour is that of the app's view
        // beneath it. A light appearance flag means the system draws dark icons.
        int a = activity.getWindow().getInsetsController().getSystemBarsAppearance();
        say("status bar: " + hex(((android.graphics.drawable.ColorDrawable) activity.topBar.getBackground()).getColor())
                + ((a & android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0 ? " dark icons" : " light icons")
                + "; navigation bar: " + hex(((android.graphics.drawable.ColorDrawable) activity.bottomBar.getBackground()).getColor())
                + ((a & android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) != 0 ? " dark icons" : " light icons")
                + "; window: " + hex(((android.graphics.drawable.ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor()));
    }

    /** The system's dark theme turned on or off: a uiMode configuration change. */
    private void night(boolean on) {
        // New qualifiers alone change nothing in a running activity; the configuration change
        // delivers them. If the activity is recreated, settle picks up the new one.
        RuntimeEnvironment.setQualifiers(on ? "+night" : "+notnight");
        controller.configurationChange(new android.content.res.Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
    }

    private void screenDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) say("dialog: " + describe(dialog));
    }

    /** A finger tap on the screen at X Y (dp): down and up on the window. */
    private void tap(String rest) {
        String[] p = rest.split("\\s+");
        // Coordinates are in dp and multiplied by density. Action 0 is down and 1 is up, 50 ms
        // apart at the same point.
        float d = activity.getResources().getDisplayMetrics().density, x = Float.parseFloat(p[0]) * d, y = Float.parseFloat(p[1]) * d;
        long t = android.os.SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, x, y, 0));
    }

    /** A finger on the view from (x1, y1) to (x2, y2), in dp: down, ten moves, up. */
    private void drag(View view, float x1, float y1, float x2, float y2) {
        float d = activity.getResources().getDisplayMetrics().density;
        long t = android.os.SystemClock.uptimeMillis();
        // Action 2 moves are spaced 16 ms apart and the up comes at 180 ms. For "drag 5 200 300
        // 200" the moves land at x = 34.5, 64, and so on up to 300 dp, each times density.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x1 * d, y1 * d, 0));
        for (int i = 1; i <= 10; i++) {
            float x = x1 + (x2 - x1) * i / 10, y = y1 + (y2 - y1) * i / 10;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, 2, x * d, y * d, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 180, 1, x2 * d, y2 * d, 0));
    }

    /** The user at the system's biometric prompt: shows it; "pass" passes it, "cancel" cancels it (the platform's user-cancelled error). */
    private void biometric(String answer) {
        android.hardware.biometrics.BiometricPrompt prompt = org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt();
        // Any other answer reports the showing prompt's title and subtitle and leaves it up.
        if (prompt == null) say("no biometric prompt is showing");
        else if (answer.equals("pass")) org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else if (answer.equals("cancel")) org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication cancelled");
        else say("biometric prompt: " + prompt.getTitle() + " / " + prompt.getSubtitle());
    }

    // ---- devices: stand-ins ----

    /**
     * The phone's sensors (stand-in): sensor NAME [V1 V2 ...] fits the sensor Sensor.TYPE_NAME (e.g. accelerometer,
     * rotation_vector, light) and, with values, sends that reading to the app's listeners.
     */
    private void sensor(String[] p) throws Exception {
        android.hardware.SensorManager sm = (android.hardware.SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // For example, "sensor light 300" resolves Sensor.TYPE_LIGHT by reflection, adds a default
        // light sensor if the manager has none, and sends the reading [300] at accuracy 3. A name
        // alone only adds the sensor.
        int type = android.hardware.Sensor.class.getField("TYPE_" + p[0].toUpperCase(java.util.Locale.ROOT)).getInt(null);
        android.hardware.Sensor s = sm.getDefaultSensor(type);
        if (s == null) shadowOf(sm).addSensor(s = org.robolectric.shadows.ShadowSensor.newInstance(type));
        if (p.length == 1) return;
        float[] values = new float[p.length - 1];
        for (int i = 1; i < p.length; i++) values[i - 1] = Float.parseFloat(p[i]);
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(s).setValues(values).setAccuracy(3).setTimestamp(System.nanoTime()).build());
    }

    /** A web server on this machine (127.0.0.1, a free port) for the page's http calls: answers every path with its method, path and body. */
    private void httpServer() throws Exception {
        // Port 0 lets the system pick a free port, which is printed. Each command starts another
        // server.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Echoes the request: a POST to /a?b=1 with body x answers "POST /a?b=1 x".
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.getResponseHeaders().add("X-Server", "host");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        say("http server: http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** The phone's GPS (Robolectric's location provider): a fix at LAT LNG [ACCURACY [AGE_MS]] (taken AGE_MS ago); or "off"/"on", the location setting. */
    private void location(String rest) {
        android.location.LocationManager lm = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (rest.equals("off") || rest.equals("on")) {
            shadowOf(lm).setLocationEnabled(rest.equals("on"));
            return;
        }
        String[] p = rest.split("\\s+");
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(p[0]));
        fix.setLongitude(Double.parseDouble(p[1]));
        // For example, "location 51.5 -0.1 20 60000" gives accuracy 20 m and a reading taken 60 s
        // ago on both the wall clock and elapsed time. Accuracy defaults to 5 and age to 0.
        fix.setAccuracy(p.length > 2 ? Float.parseFloat(p[2]) : 5f);
        long age = p.length > 3 ? Long.parseLong(p[3]) : 0;
        fix.setTime(System.currentTimeMillis() - age);
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() - age * 1_000_000);
        shadowOf(lm).simulateLocation(fix);
    }

    /** The microphone (Robolectric's MediaRecorder records nothing): BYTES bytes of sound reach the running recorder's file. */
    private void mic(int bytes) throws Exception {
        // Reads the recorder the app's AndroidAppExt bridge is running.
        android.media.MediaRecorder recorder = ((app.bridge.DeviceBridge) bridge("AndroidAppExt")).mediaRecorder;
        if (recorder == null) {
            say("no recorder is running");
            return;
        }
        byte[] sound = new byte[bytes];
        // Seeded with the count, so the same count always writes the same bytes. They are
        // appended, so several mic commands add up.
        new java.util.Random(bytes).nextBytes(sound);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(shadowOf(recorder).getOutputPath(), true)) {
            out.write(sound);
        }
    }

    /** The phone's NFC adapter (Robolectric's): "on", "off" (disabled in the settings) or "none" (no NFC hardware). */
    private void nfc(String state) {
        // "none" removes both the hardware and the package feature. "on" and "off" keep both and
        // only change whether the adapter is enabled.
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(!state.equals("none"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, !state.equals("none"));
        android.nfc.NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) shadowOf(adapter).setEnabled(state.equals("on"));
    }

    /** The NFC tag (HostNfcTag) held to the phone, with the records given or as it is, handed to the app's reader callback. */
    private void nfcTag(String records) throws Exception {
        // An empty argument leaves the tag's records as they were set before.
        if (!records.isEmpty()) HostNfcTag.setRecords(records);
        android.nfc.NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || !shadowOf(adapter).isInReaderMode()) {
            say("no app is reading NFC tags");
            return;
        }
        // The tag is dispatched on its own thread, not the main looper, and join waits until the
        // app's callback has returned.
        Thread service = new Thread(() -> shadowOf(adapter).dispatchTagDiscovered(HostNfcTag.present()));
        service.start();
        service.join();
    }

    /** The phone's camera (Robolectric's camera service): adds a camera facing "back" or "front", with a flash, a sensor turned 90 degrees, a 1280x720 preview, 1440x1080 frames and 2048x1536 stills. */
    private void camera(String facing) {
        android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        android.hardware.camera2.CameraCharacteristics c = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        org.robolectric.shadows.ShadowCameraCharacteristics sc = org.robolectric.shadow.api.Shadow.extract(c);
        boolean front = facing.equals("front");
        // LENS_FACING 0 is front and 1 is back. A front camera gets a sensor turned 270 degrees
        // and no flash.
        sc.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, front ? 0 : 1);
        sc.set(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION, front ? 270 : 90);
        sc.set(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE, !front);
        sc.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x22, new android.util.Size(1280, 720)) // the HAL's formats: preview (implementation defined),
                .addOutputSize(0x23, new android.util.Size(1440, 1080)) // YUV_420_888 frames,
                .addOutputSize(0x21, new android.util.Size(2048, 1536)).build()); // JPEG stills (blob)
        // Camera ids are "0", "1" and so on, in the order cameras are added.
        shadowOf(cm).addCamera(String.valueOf(cameras++), c);
    }

    private int cameras;

    /** The system's compositor: every shown TextureView that has no surface yet gets one (onSurfaceTextureAvailable). */
    private void surface(View v) {
        // Views that already have a surface, or no listener, are skipped, so repeating the command
        // is harmless. The listener gets the view's laid-out size.
        if (v instanceof android.view.TextureView && ((android.view.TextureView) v).getSurfaceTexture() == null
                && ((android.view.TextureView) v).getSurfaceTextureListener() != null) {
            android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(false);
            ((android.view.TextureView) v).setSurfaceTexture(texture);
            ((android.view.TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, v.getWidth(), v.getHeight());
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surface(((ViewGroup) v).getChildAt(i));
    }

    /** Waits while the camera service's answers (opened, session configured) are pending on the app's camera threads. */
    private static void cameraIdle() {
        // Idles the loopers of the app's HandlerThreads named fhta-camera, whose callbacks would
        // otherwise wait for a later command.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof android.os.HandlerThread && t.getName().equals("fhta-camera") && ((android.os.HandlerThread) t).getLooper() != null) {
                shadowOf(((android.os.HandlerThread) t).getLooper()).idle();
            }
        }
    }

    /** The camera's image stream (CameraFrames): the picture in FILE reaches the app's open frame and still readers; waits while a scan decodes it. */
    private void frame(String file) throws Exception {
        java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new java.io.File(file));
        if (picture == null) throw new java.io.IOException("not an image: " + file);
        // A picture that reaches no reader is reported but does not stop the command.
        if (CameraFrames.feed(picture) == 0) say("no camera is delivering frames");
        app.bridge.BarcodeScanner scan = ((app.bridge.DeviceBridge) bridge("AndroidAppExt")).scanManager();
        // Waits up to 250 x 20 ms = 5 s for the scanner to finish decoding the frame.
        for (int i = 0; i < 250 && scan.busy; i++) Thread.sleep(20);
    }

    /** The system camera app: writes the picture in FILE to the output of the pending IMAGE_CAPTURE and returns OK; waits while the app reads it. */
    private void photo(String file) throws Exception {
        // Peeks first, so a pending request that is not a photo stays queued for the result
        // command.
        ShadowActivity.IntentForResult pending = shadowOf(activity).peekNextStartedActivityForResult();
        if (pending == null || !android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(pending.intent.getAction())) {
            say("no camera app is taking a photo");
            return;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(pending.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            out.write(java.nio.file.Files.readAllBytes(new java.io.File(file).toPath()));
        }
        shadowOf(activity).receiveResult(pending.intent, android.app.Activity.RESULT_OK, null);
        java.io.File written = new java.io.File(app.shell.util.ShellUtilsKt.getSharedCacheDir(activity), ((Uri) pending.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // The app deletes the shared cache file once it has read it, so its disappearance ends the
        // wait, after at most 5 s.
        for (int i = 0; i < 250 && written.exists(); i++) Thread.sleep(20); // until the app has read the photo
    }

    // ---- the system's part ----

    private void result(String rest) {
        String[] parts = rest.split("\\s+");
        int code = parts[0].equalsIgnoreCase("ok") ? android.app.Activity.RESULT_OK
                : parts[0].equalsIgnoreCase("cancel") ? android.app.Activity.RESULT_CANCELED : Integer.parseInt(parts[0]);
        ShadowActivity.IntentForResult pending = shadowOf(activity).getNextStartedActivityForResult();
        if (pending == null) {
            say("no activity is waiting for a result");
            return;
        }
        Intent data = null;
        if (parts.length > 1) {
            data = new Intent();
            data.setData(Uri.parse(parts[1]));
        }
        shadowOf(activity).receiveResult(pending.intent, code, data);
    }

    /** The device clock moves on to the next alarm, and the AlarmManager fires it. */
    private void fireNextAlarm() {
        // The clock only moves forward: an alarm already due fires at the current time.
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
        if (next == null) {
            say("no alarm is set");
            return;
        }
        long ahead = next.getTriggerAtMs() - System.currentTimeMillis();
        if (ahead > 0) org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(ahead));
        say("clock: " + System.currentTimeMillis());
        shadowOf(am).fireAlarm(next);
    }

    /** A tap on the posted notification with that id: its content intent is sent. */
    private void tapNotification(int id) throws Exception {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        if (n == null || n.contentIntent == null) {
            say("no notification " + id + " to tap");
            return;
        }
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        // An activity intent aimed at MainActivity arrives as a new intent on the running
        // activity, as a tap would bring it to the front. Any other PendingIntent is sent.
        if (n.contentIntent.isActivity() && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
            say("opens: " + describe(intent));
            controller.newIntent(intent);
        } else {
            n.contentIntent.send();
        }
    }

    private void answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            say("no permission request is pending");
            return;
        }
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        // As the system does: after a first denial the app may explain (rationale), after a second it is blocked.
        for (String p : request.requestedPermissions) {
            // Rationale follows the denials. A first denial turns it on; a second, finding it
            // already on, turns it off, so the permission looks blocked. A grant turns it off.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, !granted && !activity.shouldShowRequestPermissionRationale(p));
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Both pending markers are cleared, so the app can ask again and Robolectric reports the
        // next request as new.
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(activity), "lastRequestedPermission", null);
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    // ---- the WebView's and the system's part for the web clients (links, errors, downloads, uploads, prompts) ----

    /** A page the app gave as text (loadDataWithBaseURL): its words, then the WebView's start and finish at the base URL. */
    private void showData(WebView view, String arg) {
        // arg is the base URL, a space, then the page's HTML.
        int space = arg.indexOf(' ');
        String base = arg.substring(0, space);
        // Styles and scripts are dropped, an onclick becomes "(tap: handler)", and the remaining
        // tags become spaces. For example, <button onclick="go()">Retry</button> prints as "(tap:
        // go()) Retry".
        String text = arg.substring(space + 1).replaceAll("(?s)<(style|script)[^>]*>.*?</\\1>", " ")
                .replaceAll("<[^>]*onclick=\"([^\"]*)\"[^>]*>", " (tap: $1) ").replaceAll("<[^>]*>", " ");
        say("page from text at " + base + ": " + shorten(text.trim()));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // No shouldInterceptRequest here: the page's content came from the app, not from a
        // request.
        client.onPageStarted(view, base, null);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        ((RecordingWebView) org.robolectric.shadow.api.Shadow.extract(view)).progress = 100;
        if (chrome != null) chrome.onProgressChanged(view, 100);
        client.onPageFinished(view, base);
    }

    private final Set<Object> downloadsSeen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Downloads the app handed to the DownloadManager since the last look. */
    private boolean reportDownloads() {
        // Robolectric keeps enqueued requests in a private static map, read here by reflection.
        // Its values are copied before the loop.
        Map<Long, android.app.DownloadManager.Request> queued = org.robolectric.util.ReflectionHelpers.getStaticField(
                org.robolectric.shadows.ShadowDownloadManager.class, "requestMap");
        boolean busy = false;
        for (android.app.DownloadManager.Request r : new ArrayList<>(queued.values())) {
            if (!downloadsSeen.add(r)) continue;
            busy = true;
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest q = shadowOf(r);
            StringBuilder sb = new StringBuilder("download queued: ").append(q.getUri()).append(" title=").append(q.getTitle())
                    .append(" type=").append(q.getMimeType());
            for (android.util.Pair<String, String> h : q.getRequestHeaders()) sb.append(' ').append(h.first).append('=').append(h.second);
            say(sb.append(" to ").append(q.getDestination()).toString());
        }
        return busy;
    }

    /** A navigation whose server does not answer (yet): the WebView starts the page and waits. */
    private void stall(String url) {
        WebView view = webView();
        // The URL enters history, so the current-URL errors played by fail, httperror and sslerror
        // fall on this page. Progress stays at 10 and onPageFinished never comes, which leaves the
        // app's load timeout and load-time error handling to test.
        shadowOf(view).pushEntryToHistory(url);
        ((RecordingWebView) org.robolectric.shadow.api.Shadow.extract(view)).progress = 10;
        say("page: " + url + " (no answer yet)");
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
    }

    /** A request the page makes from script or media (not a navigation): fetch [METHOD] URL. */
    private void fetch(String rest) {
        String[] p = rest.split("\\s+");
        WebView view = webView();
        WebResourceResponse r = shadowOf(view).getWebViewClient()
                .shouldInterceptRequest(view, request(p[p.length - 1], false, false, p.length > 1 ? p[0] : "GET"));
        if (r == null) {
            say("not served by the app: the WebView would fetch it");
            return;
        }
        // Headers are sorted through a TreeMap, so the printed order stays the same from run to
        // run.
        say(r.getStatusCode() + " " + r.getReasonPhrase() + " " + r.getMimeType() + " "
                + new java.util.TreeMap<>(r.getResponseHeaders() == null ? new HashMap<>() : r.getResponseHeaders()) + ": " + body(r));
    }

    /** The server answers the current page with an HTTP error: httperror CODE [REASON]. */
    private void httpError(String rest) {
        String[] p = rest.split("\\s+", 2);
        WebView view = webView();
        // For example, "httperror 503 Service Unavailable" gives status 503 with that reason, and
        // a bare code gets the reason "Error". The response has no headers and no body.
        WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", Integer.parseInt(p[0]),
                p.length > 1 ? p[1] : "Error", null, null);
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, request(view.getUrl(), true, false), response);
    }

    /** The current page's server shows a certificate the WebView does not trust. */
    private void sslError() {
        WebView view = webView();
        // The handler only reports which way the app decided.
        android.webkit.SslErrorHandler handler = new android.webkit.SslErrorHandler() {
            @Override public void proceed() { say("certificate error: the load goes on"); }
            @Override public void cancel() { say("certificate error: the load is cancelled"); }
        };
        android.net.http.SslCertificate cert = new android.net.http.SslCertificate("localhost", "Unknown CA", (java.util.Date) null, null);
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler,
                new android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED, cert, view.getUrl()));
    }

    /** The WebView's renderer process dies. */
    private void crash() {
        WebView view = webView();
        // The return value tells whether the app dealt with the renderer's death itself.
        boolean handled = shadowOf(view).getWebViewClient().onRenderProcessGone(view, new android.webkit.RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        say(handled ? "renderer gone: handled by the app" : "renderer gone: not handled, the system would kill the app");
    }

    /** The phone's network as the host starts: connected, with internet. */
    private static void online() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only INTERNET is set, on the network Robolectric reports as active.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The device loses its network (off) or gets it back (on); Robolectric's ConnectivityManager tells the callbacks. */
    private void network(boolean on) {
        shadowOf((android.net.ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(on);
    }

    /** The phone's battery: battery LEVEL [charging]. */
    private static void battery(String rest) {
        android.os.BatteryManager bm = (android.os.BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE);
        // For example, "battery 15 charging" sets level 15 and charging; any line not ending in
        // "charging" means not charging.
        shadowOf(bm).setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, Integer.parseInt(rest.split("\\s+")[0]));
        shadowOf(bm).setIsCharging(rest.endsWith("charging"));
    }

    /** The WebView meets a download: its DownloadListener gets download URL [MIME [CONTENT-DISPOSITION]]. */
    private void download(String rest) {
        // The third part may contain spaces, as Content-Disposition values do. The content length
        // is passed as -1, unknown.
        String[] p = rest.split("\\s+", 3);
        WebView view = webView();
        shadowOf(view).getDownloadListener().onDownloadStart(p[0], view.getSettings().getUserAgentString(),
                p.length > 2 ? p[2] : null, p.length > 1 ? p[1] : null, -1);
    }

    /** The page's <input type=file> is tapped: choose [ACCEPT] [capture] [multiple]; prints what the page gets. */
    private void choose(String rest) {
        List<String> words = java.util.Arrays.asList(rest.split("\\s+"));
        String accept = words.get(0).equals("capture") || words.get(0).equals("multiple") ? "" : words.get(0);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return words.contains("multiple") ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {accept}; }
            public boolean isCaptureEnabled() { return words.contains("capture"); }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        WebView view = webView();
        if (!shadowOf(view).getWebChromeClient().onShowFileChooser(view,
                uris -> say("page gets files: " + (uris == null ? "none" : java.util.Arrays.toString(uris))), params)) {
            say("the app shows no chooser");
        }
    }

    /**
     * Stand-in for the camera app: the user picks the camera offered in the file chooser (or the capture
     * intent itself); it writes a tiny JPEG to the capture output through the ContentResolver, then
     * returns RESULT_OK without data, as camera apps do.
     */
    private void chooserCamera() throws Exception {
        ShadowActivity.IntentForResult pending = shadowOf(activity).getNextStartedActivityForResult();
        if (pending == null) {
            say("no activity is waiting for a result");
            return;
        }
        Intent capture = pending.intent;
        // An intent without EXTRA_OUTPUT is taken for a chooser, and its first initial intent is
        // used as the camera's.
        if (capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT) == null) {
            android.os.Parcelable[] initial = capture.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            capture = initial != null && initial.length > 0 ? (Intent) initial[0] : capture;
        }
        Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        if (out == null) {
            say("no camera was offered");
            return;
        }
        try (java.io.OutputStream o = activity.getContentResolver().openOutputStream(out)) {
            o.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        say("camera wrote a photo to " + out);
        // The result goes to the pending intent itself, which the chooser's caller waits on.
        shadowOf(activity).receiveResult(pending.intent, android.app.Activity.RESULT_OK, null);
    }

    /** A page at ORIGIN asks for geolocation, or camera/microphone/media (comma list); prints the app's answer. */
    private void webPermission(String rest) {
        String[] p = rest.split("\\s+");
        String origin = p[1];
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        if (p[0].equals("geolocation")) {
            chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) ->
                    say("geolocation for " + o + ": " + (allow ? "allowed" : "refused") + (retain ? ", remembered" : "")));
            return;
        }
        List<String> resources = new ArrayList<>();
        for (String kind : p[0].split(",")) {
            resources.add(kind.equals("camera") ? android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    : kind.equals("microphone") ? android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    : android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        }
        chrome.onPermissionRequest(new android.webkit.PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return resources.toArray(new String[0]); }
            public void grant(String[] granted) { say("web permission granted: " + java.util.Arrays.toString(granted)); }
            public void deny() { say("web permission refused"); }
        });
    }

    private android.webkit.JsResult pendingJsResult;
    private String pendingJsKind;

    /** The page calls alert/confirm/prompt: jsdialog KIND MESSAGE[|DEFAULT]; prints what the script gets back. */
    private void jsDialog(String rest) {
        String[] p = rest.split("\\s+", 2);
        String kind = p[0];
        // For example, "jsdialog prompt Your name?|Ann" gives the message "Your name?" and the
        // default "Ann".
        String[] text = (p.length > 1 ? p[1] : "").split("\\|", 2);
        WebView view = webView();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // A confirmation from the app clears the pending result, so reportJsCancel will not report
        // it again.
        android.webkit.JsResult.ResultReceiver receiver = r -> {
            pendingJsResult = null;
            say("page's " + kind + " gets: " + (r instanceof android.webkit.JsPromptResult
                    ? "\"" + ((android.webkit.JsPromptResult) r).getStringResult() + "\"" : "ok"));
        };
        pendingJsKind = kind;
        pendingJsResult = kind.equals("prompt") ? new android.webkit.JsPromptResult(receiver) : new android.webkit.JsResult(receiver);
        boolean handled = kind.equals("alert") ? chrome.onJsAlert(view, view.getUrl(), text[0], pendingJsResult)
                : kind.equals("confirm") ? chrome.onJsConfirm(view, view.getUrl(), text[0], pendingJsResult)
                : chrome.onJsPrompt(view, view.getUrl(), text[0], text.length > 1 ? text[1] : "", (android.webkit.JsPromptResult) pendingJsResult);
        if (!handled) say("the WebView shows its own dialog");
    }

    /** A cancel reaches Robolectric's JsResult only as a flag. */
    private boolean reportJsCancel() {
        // The app's cancel only sets a flag on Robolectric's JsResult, so report polls it and
        // reports it once.
        if (pendingJsResult == null || !shadowOf(pendingJsResult).wasCancelled()) return false;
        pendingJsResult = null;
        say("page's " + pendingJsKind + " gets: cancelled");
        return true;
    }

    /** A tap on a target=_blank link or window.open(URL): the WebView asks the app for a new window, then loads URL in it. */
    private void popup(String url) {
        WebView view = webView();
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // The app hands its new WebView back through the transport in the message.
        android.os.Message msg = android.os.Message.obtain(new android.os.Handler(Looper.getMainLooper()), 0, transport);
        if (!shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, msg) || transport.getWebView() == null) {
            say("no window opened");
            return;
        }
        say("new window opened");
        // Played as a link, so the new window's client may take the URL first.
        navigate(transport.getWebView(), url, true);
    }

    /** A page's video goes fullscreen: the WebView hands the app its player view. */
    private void video() {
        // The player is a plain view with a content description, so the screen dump and clicks can
        // find it.
        View player = new View(activity);
        player.setContentDescription("fullscreen video");
        shadowOf(webView()).getWebChromeClient().onShowCustomView(player, () -> say("fullscreen video closed"));
    }

    /**
     * The apps on the phone besides this one: apps LIST (URI schemes, or "camera"). From then on only
     * these (and the system's chooser and permission prompt) take intents; any other finds no activity.
     */
    private void apps(String rest) {
        // From now on Robolectric resolves intents only to activities it knows, so any other
        // intent finds no activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        List<android.content.IntentFilter> filters = new ArrayList<>();
        filters.add(new android.content.IntentFilter(Intent.ACTION_CHOOSER));
        filters.add(new android.content.IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS));
        for (String name : rest.split("[,\\s]+")) {
            if (name.equals("camera")) {
                filters.add(new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE));
                filters.add(new android.content.IntentFilter(android.provider.MediaStore.ACTION_VIDEO_CAPTURE));
                continue;
            }
            android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_BROWSABLE);
            f.addDataScheme(name);
            filters.add(f);
        }
        for (android.content.IntentFilter f : filters) {
            f.addCategory(Intent.CATEGORY_DEFAULT);
            // The permission prompt is registered under the system's permission controller
            // package. Every other filter gets a made-up component: a view filter for https
            // becomes host.androidintentactionVIEW / host.Apphttps.
            boolean prompt = f.getAction(0).equals(PackageManager.ACTION_REQUEST_PERMISSIONS);
            android.content.ComponentName app = new android.content.ComponentName(prompt
                    ? activity.getPackageManager().getPermissionControllerPackageName() : "host." + f.getAction(0).replaceAll("\\W", ""),
                    "host.App" + (f.countDataSchemes() > 0 ? f.getDataScheme(0) : ""));
            pm.addActivityIfNotPresent(app);
            pm.addIntentFilterForActivity(app, f);
        }
    }
}
