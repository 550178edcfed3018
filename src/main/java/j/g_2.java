package j;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The client of the store's review service for this app (package name b). a, the connection to
 * the service, is null when the Play Store is not installed.
 */
public final class g_2 {
    public static final e.n_2 c = new e.n_2("ReviewService");
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";

    public final k.k_2 a;
    public final String b;

    public g_2(Context context) {
        this.b = context.getPackageName();
        this.a = isInstalled(context, PLAY_STORE_PACKAGE) ? new k.k_2(context, c) : null;
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
