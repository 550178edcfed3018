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
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One runnable for several activity jobs, selected by action code. Any code above 8 runs the
 * offline retry check.
 */
public final class MainActivityTask implements Runnable {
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
                Set<String> set = MainActivity.hostingDomains;
                try {
                    Context applicationContext = this.activity.getApplicationContext();
                    // Any failure here is swallowed.
                    ShellUtilsKt.rescheduleAlarms(applicationContext);
                } catch (Throwable th) {
                }
                break;
            case 1:
                Set<String> set2 = MainActivity.hostingDomains;
                SharedPreferences sharedPreferences = this.activity.getSharedPreferences("fhta_perm", Context.MODE_PRIVATE);
                // Launch permissions are asked at most once. The flag is kept in the "fhta_perm"
                // preferences.
                if (!sharedPreferences.getBoolean("launch_asked", false)) {
                    JSONArray permissionArray = this.activity.getConfig().json.optJSONArray("launchPermissions");
                    Iterable requested;
                    if (permissionArray != null) {
                        // Collects each entry of the "launchPermissions" config array as a string.
                        IntRange range = ShellUtilsKt.until(0, permissionArray.length());
                        ArrayList names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                        requested = names;
                        Iterator indices = range.iterator();
                        while (true) {
                            IntIterator indexIterator = (IntIterator) indices;
                            if (!indexIterator.hasNext()) {
                                break;
                            }
                            names.add(permissionArray.optString(indexIterator.nextInt()));
                        }
                    } else {
                        requested = CollectionsKt.emptyList();
                    }
                    ArrayList arrayList = new ArrayList();
                    Iterator it = requested.iterator();
                    while (it.hasNext()) {
                        Object next = it.next();
                        String str = (String) next;
                        // Skip permissions that do not exist on this Android version.
                        if (this.activity.hasPermission(str) && (!str.equals("android.permission.POST_NOTIFICATIONS") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && ((!str.equals("android.permission.ACTIVITY_RECOGNITION") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (!StringsKt.startsWith(str, "android.permission.READ_MEDIA_", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU))) {
                            arrayList.add(next);
                        }
                    }
                    if (!arrayList.isEmpty()) {
                        // The flag is written only when something will be requested, and before
                        // the request. An empty filtered list leaves the prompt for a later
                        // launch.
                        sharedPreferences.edit().putBoolean("launch_asked", true).apply();
                        String[] permissions = (String[]) arrayList.toArray(new String[0]);
                        MainActivity mainActivity = this.activity;
                        mainActivity.requestPermissions(permissions, true, new ResultHandler(3, mainActivity));
                    }
                }
                break;
            case 2:
                if (this.activity.splash != null) {
                    final View view = this.activity.splash;
                    final MainActivity mainActivity2 = this.activity;
                    // Cleared before the fade starts so a second dismiss does nothing.
                    mainActivity2.splash = null;
                    // Fade length comes from "fadeMs", defaulting to 250 ms.
                    view.animate().alpha(0.0f).setDuration(ShellUtilsKt.coerceInLong(mainActivity2.getConfig().json.optLong("fadeMs", 250L), 0L, 2000L)).withEndAction(new DispatchTask(1, view)).start();
                    break;
                }
                break;
            case 3:
                Set<String> set3 = MainActivity.hostingDomains;
                // Files older than one day are deleted: 86,400,000 ms is 24 hours.
                long cutoff = System.currentTimeMillis() - 86400000L;
                for (File file : (List<File>) CollectionsKt.listOf(new File[]{ShellUtilsKt.getSharedCacheDir(this.activity), this.activity.getCacheDir()})) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File file2 : files) {
                            // In the cache dir only recordings, captures and photos are cleaned up.
                            if (!file.equals(this.activity.getCacheDir()) || StringsKt.startsWith(file2.getName(), "rec_", false) || StringsKt.startsWith(file2.getName(), "capture_", false) || StringsKt.startsWith(file2.getName(), "photo_", false)) {
                                // Only regular files are removed; directories stay. Delete
                                // failures are ignored.
                                if (file2.isFile() && file2.lastModified() < cutoff) {
                                    try {
                                        file2.delete();
                                    } catch (Throwable th2) {
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 4:
                Set<String> set4 = MainActivity.hostingDomains;
                this.activity.dismissSplashLater();
                break;
            case 5:
                Set<String> set5 = MainActivity.hostingDomains;
                String url = this.activity.getWebView().getUrl();
                // On the offline or error page, the failed URL is loaded again, or the start URL
                // if none was recorded, instead of reloading the error page itself.
                if (this.activity.showingOfflinePage || Intrinsics.areEqual(url, "https://appassets.androidplatform.net/__fhta/error") || (this.activity.failedUrl != null && url != null && StringsKt.startsWith(url, "data:", false))) {
                    // With no network only a short toast appears and the page stays as it is.
                    if (!this.activity.isNetworkAvailable()) {
                        Object obj = ErrorMessages.fallbackMessages;
                        Toast.makeText(this.activity, ErrorMessages.text(ErrorScreen.OFFLINE_T), Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        // Cleared before loading so the offline checks in actions 8 and 9 stop
                        // acting.
                        this.activity.showingOfflinePage = false;
                        WebView webView = this.activity.getWebView();
                        MainActivity mainActivity3 = this.activity;
                        String str2 = mainActivity3.failedUrl;
                        if (str2 == null) {
                            str2 = mainActivity3.startUrl();
                        }
                        webView.loadUrl(str2);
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
                // A running animation is cancelled so it cannot change the view after the reset.
                if (valueAnimator != null) {
                    valueAnimator.cancel();
                }
                animatedView.animator = null;
                animatedView.pullOffset = 0.0f;
                animatedView.pullProgress = 0.0f;
                animatedView.invalidate();
                break;
            case 7:
                Set<String> set6 = MainActivity.hostingDomains;
                this.activity.hideRefreshSpinner();
                break;
            case 8:
                if (this.activity.showingOfflinePage && !this.activity.isFinishing()) {
                    // While the offline page is up, checks again after 600 ms with action 9.
                    this.activity.getWebView().postDelayed(new MainActivityTask(this.activity, 9), 600L);
                    break;
                }
                break;
            default:
                // Does nothing once the offline page is gone. With network available it posts
                // action 5 to the UI thread to retry the load.
                if (!this.activity.showingOfflinePage) {
                    return;
                }
                if (this.activity.isNetworkAvailable()) {
                    this.activity.runOnUiThread(new MainActivityTask(this.activity, 5));
                    break;
                }
                break;
        }
    }
}
