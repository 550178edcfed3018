/*
 * Records the app's package name and opens a connection only when the store app's package is
 * installed.
 */
package app.review;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The client of the store's review service for this app (packageName). service, the connection to
 * the service, is null when the Play Store is not installed.
 */
public final class ReviewServiceClient {
    public static final PlayCoreLogger LOGGER = new PlayCoreLogger("ReviewService");
    /**
     * The package whose presence decides whether a connection is made.
     */
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";

    public final ReviewServiceConnection service;
    public final String packageName;

    public ReviewServiceClient(Context context) {
        this.packageName = context.getPackageName();
        // Callers must check service for null before using it.
        this.service = isInstalled(context, PLAY_STORE_PACKAGE) ? new ReviewServiceConnection(context, LOGGER) : null;
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for basic info only. The call matters solely for whether
            // NameNotFoundException is thrown.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
