/*
 * Runs one of several activity chores, chosen by the action code: rescheduling alarms, a one-time
 * launch permission request, fading out the splash, pruning old cache files, retrying or reloading
 * the page, resetting the refresh spinner, and an offline recheck. Actions 8 and 9 work as a pair:
 * 8 posts 9 after 600 ms while the offline page is showing, and 9 queues action 5 on the UI thread
 * if the network is available. Action 5 either retries the failed load or reloads the current
 * page.
 */
package app.bridge;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.garvora.shell.FilesProvider;
import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivityTask implements Runnable {
    /**
     * Selects the branch in run. Codes 0 to 8 have their own case, and any other value takes the
     * default offline recheck.
     */
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Failures while rescheduling alarms are swallowed, so this action never throws.
                try {
                    Context applicationContext = this.activity.getApplicationContext();
                    ShellUtilsKt.rescheduleAlarms(applicationContext);
                } catch (Throwable ignored) {
                }
                break;
            case 1:
                SharedPreferences sharedPreferences = this.activity.getSharedPreferences("fhta_perm", Context.MODE_PRIVATE);
                // The asked flag is only written when something is actually requested. If the
                // filtered list is empty, a later launch checks again.
                if (!sharedPreferences.getBoolean("launch_asked", false)) {
                    // Permission names come from the launchPermissions array in the config JSON. A
                    // missing array gives an empty list, and nothing is requested.
                    JSONArray permissionArray = this.activity.getConfig().json.optJSONArray("launchPermissions");
                    Iterable requested;
                    if (permissionArray != null) {
                        IntRange range = ShellUtilsKt.until(0, permissionArray.length());
                        ArrayList names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                        requested = names;
                        IntIterator indices = range.iterator();
                        while (true) {
                            if (!indices.hasNext()) {
                                break;
                            }
                            names.add(permissionArray.optString(indices.nextInt()));
                        }
                    } else {
                        requested = CollectionsKt.emptyList();
                    }
                    ArrayList available = new ArrayList();
                    Iterator it = requested.iterator();
                    // Example: POST_NOTIFICATIONS is dropped below API 33 and kept from API 33 on
                    // if hasPermission holds. READ_MEDIA_IMAGES follows the same API 33 rule, and
                    // ACTIVITY_RECOGNITION needs API 29.
                    while (it.hasNext()) {
                        Object next = it.next();
                        String permission = (String) next;
                        // Skip permissions that do not exist on this Android version.
                        if (this.activity.hasPermission(permission) && (!permission.equals("android.permission.POST_NOTIFICATIONS") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && ((!permission.equals("android.permission.ACTIVITY_RECOGNITION") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (!StringsKt.startsWith(permission, "android.permission.READ_MEDIA_", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU))) {
                            available.add(next);
                        }
                    }
                    if (!available.isEmpty()) {
                        // The flag is written before the request is made, so the prompt is not
                        // shown again on later launches whatever its outcome.
                        sharedPreferences.edit().putBoolean("launch_asked", true).apply();
                        String[] permissions = (String[]) available.toArray(new String[0]);
                        MainActivity mainActivity = this.activity;
                        mainActivity.requestPermissions(permissions, true, new ResultHandler(3, mainActivity));
                    }
                }
                break;
            case 2:
                if (this.activity.splash != null) {
                    final View view = this.activity.splash;
                    // Clearing the field first means a second run of this action finds null and
                    // does nothing, so the fade starts only once.
                    this.activity.splash = null;
                    // The duration is fadeMs from the config (default 250) passed through
                    // coerceInLong with the bounds 0 and 2000 ms.
                    view.animate().alpha(0.0f).setDuration(ShellUtilsKt.coerceInLong(this.activity.getConfig().json.optLong("fadeMs", 250L), 0L, 2000L)).withEndAction(new DispatchTask(1, view)).start();
                    break;
                }
                break;
            case 3:
                // The cutoff is 24 hours ago (86,400,000 ms). Only regular files last modified
                // before it are deleted.
                long cutoff = System.currentTimeMillis() - 86400000L;
                // Both the shared cache dir and the activity cache dir are scanned. listFiles
                // returns null for a missing or unreadable directory, which is then skipped.
                for (File dir : CollectionsKt.listOf(new File[]{ShellUtilsKt.getSharedCacheDir(this.activity), this.activity.getCacheDir()})) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File entry : files) {
                            // In the cache dir only recordings, captures and photos are cleaned up.
                            if (!dir.equals(this.activity.getCacheDir()) || StringsKt.startsWith(entry.getName(), "rec_", false) || StringsKt.startsWith(entry.getName(), "capture_", false) || StringsKt.startsWith(entry.getName(), "photo_", false)) {
                                // Files in the shared cache dir pass the name test whatever they
                                // are called. The isFile check means subdirectories are never
                                // deleted.
                                if (entry.isFile() && entry.lastModified() < cutoff) {
                                    try {
                                        // A delete that fails or throws is ignored, and the file
                                        // stays until a later run.
                                        entry.delete();
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 4:
                this.activity.dismissSplashLater();
                break;
            case 5:
                String url = this.activity.getWebView().getUrl();
                // Retry mode applies when the offline page is showing, when the built-in error URL
                // is loaded, or when a recorded failed load left a data: URL in the WebView.
                // Otherwise the current page is just reloaded.
                if (this.activity.showingOfflinePage || Intrinsics.areEqual(url, "https://appassets.androidplatform.net/__fhta/error") || (this.activity.failedUrl != null && url != null && StringsKt.startsWith(url, "data:", false))) {
                    if (!this.activity.isNetworkAvailable()) {
                        // While still offline, only a toast is shown and the offline state is
                        // kept.
                        Toast.makeText(this.activity, ErrorMessages.text(ErrorScreen.OFFLINE_T), Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        // The offline flag is cleared before loading. startUrl is used when no
                        // failed URL was recorded.
                        this.activity.showingOfflinePage = false;
                        WebView webView = this.activity.getWebView();
                        String retryUrl = this.activity.failedUrl;
                        if (retryUrl == null) {
                            retryUrl = this.activity.startUrl();
                        }
                        webView.loadUrl(retryUrl);
                        break;
                    }
                } else {
                    this.activity.getWebView().reload();
                    break;
                }
            case 6:
                // Hides the refresh spinner and resets its transform and pull state.
                this.activity.refreshSpinner.setVisibility(View.GONE);
                this.activity.refreshSpinner.setTranslationY(0.0f);
                this.activity.refreshSpinner.setScaleX(1.0f);
                this.activity.refreshSpinner.setScaleY(1.0f);
                AnimatedView animatedView = this.activity.refreshSpinner;
                animatedView.spinning = false;
                ValueAnimator valueAnimator = animatedView.animator;
                // The animator is cancelled before the reference is dropped, so it cannot keep
                // moving the spinner after the reset.
                if (valueAnimator != null) {
                    valueAnimator.cancel();
                }
                animatedView.animator = null;
                animatedView.pullOffset = 0.0f;
                animatedView.pullProgress = 0.0f;
                // Requests a redraw so the cleared pull state shows at once.
                animatedView.invalidate();
                break;
            case 7:
                this.activity.hideRefreshSpinner();
                break;
            case 8:
                // Nothing is scheduled once the offline page is gone or the activity is finishing.
                if (this.activity.showingOfflinePage && !this.activity.isFinishing()) {
                    // The check is posted on the WebView with a 600 ms delay. The action 9 task
                    // then tests the network.
                    this.activity.getWebView().postDelayed(new MainActivityTask(this.activity, 9), 600L);
                    break;
                }
                break;
            default:
                // Returns at once if the offline page is no longer shown, so a late recheck does
                // nothing.
                if (!this.activity.showingOfflinePage) {
                    return;
                }
                if (this.activity.isNetworkAvailable()) {
                    // Action 5 is queued on the UI thread. It clears the offline flag and loads
                    // the failed or start URL.
                    this.activity.runOnUiThread(new MainActivityTask(this.activity, 5));
                    break;
                }
                // When the network is still unavailable, nothing further is scheduled from here.
                break;
        }
    }
}
