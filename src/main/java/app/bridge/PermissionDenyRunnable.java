/*
 * Denies a web content permission request when run. The 0 case and every other value of which both
 * call deny, so which does not change the outcome.
 */
package app.bridge;

import android.webkit.PermissionRequest;

public final class PermissionDenyRunnable implements Runnable {

    public final int which;
    public final PermissionRequest request;

    public PermissionDenyRunnable(PermissionRequest permissionRequest, int which) {
        this.which = which;
        this.request = permissionRequest;
    }

    @Override
    public final void run() {
        switch (this.which) {
            case 0:
                this.request.deny();
                return;
            default:
                this.request.deny();
                return;
        }
    }
}
