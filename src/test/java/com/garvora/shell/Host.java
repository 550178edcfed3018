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
    public final MainActivity activity;
    private final StringBuilder log = new StringBuilder();
    private int toastsSeen;
    private final Set<Dialog> dialogsSeen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final Set<Integer> notificationsSeen = new HashSet<>();
    private final Set<String> alarmsSeen = new HashSet<>();

    private Host(Intent intent) {
        RecordingWebView.take();
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.get();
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

    /** Runs one command line and returns what the app did. */
    public String run(String line) {
        line = line.trim();
        try {
            if (!line.isEmpty() && !line.startsWith("#")) command(line);
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            say("error: " + cause);
        }
        settle();
        String out = log.toString();
        log.setLength(0);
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
            case "pull": drag(webView(), 100, 20, 100, 20 + Float.parseFloat(rest)); break;
            case "drag": {
                String[] p = rest.split("\\s+");
                drag(webView(), Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]));
                break;
            }
            case "alarm": fireNextAlarm(); break;
            case "boot": RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            case "notification": tapNotification(Integer.parseInt(rest)); break;
            case "wait": ShadowLooper.idleMainLooper(Long.parseLong(rest), java.util.concurrent.TimeUnit.MILLISECONDS); break;
            case "location": location(rest); break;
            case "place": HostGeocoder.setPlace(rest); break;
            case "mic": mic(Integer.parseInt(rest)); break;
            case "nfc": nfc(rest); break;
            case "nfc-tag": nfcTag(rest); break;
            default: say("unknown command: " + word);
        }
    }

    // ---- the page's part: calls on the JavaScript interfaces ----

    /** The object the app registered under the given JavaScript name. */
    public Object bridge(String name) {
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
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    private static <T> T find(View view, Class<T> type) {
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
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** A navigation as the WebView makes it: a link (fromLink) may be taken by the app first. */
    void navigate(WebView view, String url, boolean fromLink) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null) return;
        if (fromLink && client.shouldOverrideUrlLoading(view, request(url, true, true))) {
            say("link taken by the app: " + url);
            return;
        }
        if (fromLink) shadowOf(view).pushEntryToHistory(url);
        say("page: " + url);
        client.onPageStarted(view, url, null);
        WebResourceResponse response = client.shouldInterceptRequest(view, request(url, true, false));
        if (response == null) {
            say("  (not served by the app: the WebView would fetch it)");
        } else {
            say("  " + response.getStatusCode() + " " + response.getMimeType() + ": " + body(response));
        }
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        if (chrome != null) chrome.onProgressChanged(view, 100);
        client.onPageFinished(view, url);
    }

    private static String body(WebResourceResponse response) {
        try (InputStream in = response.getData()) {
            if (in == null) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0 && out.size() < 400; ) out.write(buf, 0, n);
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
            return text.length() > 300 ? text.substring(0, 300) + "…" : text;
        } catch (Exception e) {
            return "(" + e + ")";
        }
    }

    private void fail(String rest) {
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
        for (int quiet = 0, rounds = 0; quiet < 3 && rounds < 200; rounds++) {
            ShadowLooper.idleMainLooper();
            boolean busy = report();
            if (busy) quiet = 0; else quiet++;
            if (!busy) {
                try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
    }

    private boolean report() {
        boolean busy = false;
        for (RecordingWebView.Call c : RecordingWebView.take()) {
            busy = true;
            if (c.kind.equals("js")) {
                say("script: " + shorten(c.arg));
            } else if (c.kind.equals("load") && c.arg.startsWith("javascript:")) {
                say("script: " + shorten(c.arg));
            } else {
                say(c.kind.equals("load") ? "loaded: " + c.arg : c.kind + ": " + c.arg);
                navigate(c.view, c.arg, false);
            }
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
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            busy = true;
            say("activity started: " + describe(started));
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            int key = (sbn.getId() + "|" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.when).hashCode();
            if (notificationsSeen.add(key)) {
                busy = true;
                say("notification " + sbn.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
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
        return s.length() > 400 ? s.substring(0, 400) + "…" : s;
    }

    static String describe(Intent intent) {
        if (intent == null) return "null";
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) sb.append(' ').append(intent.getData());
        if (intent.getType() != null) sb.append(" type=").append(intent.getType());
        if (intent.getComponent() != null) sb.append(" to ").append(intent.getComponent().getShortClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String k : extras.keySet()) {
                Object v = extras.get(k);
                if (v instanceof Intent) v = "[" + describe((Intent) v) + "]";
                sb.append(' ').append(k).append('=').append(v);
            }
        }
        return sb.toString();
    }

    private static String describe(Dialog d) {
        StringBuilder sb = new StringBuilder();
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
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    // ---- the user's part ----

    private void click(String text) {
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
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = findClickable(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void screen(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getClass().getSimpleName();
        StringBuilder sb = new StringBuilder(indent).append(name.isEmpty() ? v.getClass().getName() : name);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v.getContentDescription() != null) sb.append(" [").append(v.getContentDescription()).append(']');
        if (v instanceof WebView) sb.append(" url=").append(((WebView) v).getUrl());
        say(sb.toString());
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) screen(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    private void screenDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) say("dialog: " + describe(dialog));
    }

    /** A finger on the view from (x1, y1) to (x2, y2), in dp: down, ten moves, up. */
    private void drag(View view, float x1, float y1, float x2, float y2) {
        float d = activity.getResources().getDisplayMetrics().density;
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x1 * d, y1 * d, 0));
        for (int i = 1; i <= 10; i++) {
            float x = x1 + (x2 - x1) * i / 10, y = y1 + (y2 - y1) * i / 10;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, 2, x * d, y * d, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 180, 1, x2 * d, y2 * d, 0));
    }

    // ---- devices: stand-ins ----

    /** The phone's GPS (Robolectric's location provider): a fix at LAT LNG [ACCURACY]; or "off"/"on", the location setting. */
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
        fix.setAccuracy(p.length > 2 ? Float.parseFloat(p[2]) : 5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The microphone (Robolectric's MediaRecorder records nothing): BYTES bytes of sound reach the running recorder's file. */
    private void mic(int bytes) throws Exception {
        android.media.MediaRecorder recorder = ((app.bridge.DeviceBridge) bridge("AndroidAppExt")).mediaRecorder;
        if (recorder == null) {
            say("no recorder is running");
            return;
        }
        byte[] sound = new byte[bytes];
        new java.util.Random(bytes).nextBytes(sound);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(shadowOf(recorder).getOutputPath(), true)) {
            out.write(sound);
        }
    }

    /** The phone's NFC adapter (Robolectric's): "on", "off" (disabled in the settings) or "none" (no NFC hardware). */
    private void nfc(String state) {
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(!state.equals("none"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, !state.equals("none"));
        android.nfc.NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) shadowOf(adapter).setEnabled(state.equals("on"));
    }

    /** The NFC tag (HostNfcTag) held to the phone, with the records given or as it is, handed to the app's reader callback. */
    private void nfcTag(String records) throws Exception {
        if (!records.isEmpty()) HostNfcTag.setRecords(records);
        android.nfc.NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || !shadowOf(adapter).isInReaderMode()) {
            say("no app is reading NFC tags");
            return;
        }
        Thread service = new Thread(() -> shadowOf(adapter).dispatchTagDiscovered(HostNfcTag.present()));
        service.start();
        service.join();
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
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(activity), "lastRequestedPermission", null);
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
