/*
 * Performs one of four small actions on its target, chosen by kind: stopping a HandlerThread,
 * detaching a view from its parent, completing a PendingResult with true, or hiding a FrameLayout.
 */
package app.bridge;

import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public final class DispatchTask implements Runnable {
        public final int kind;
        public final Object target;

        public DispatchTask(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void run() {
            ViewGroup viewGroup;
            // The kind decides how target is cast, so a target of the wrong type throws
            // ClassCastException. Every kind other than 0, 1 or 2 takes the default branch.
            switch (this.kind) {
                case 0:
                    ((HandlerThread) this.target).quitSafely();
                    return;
                case 1:
                    View webView = (View) this.target;
                    ViewParent parent = webView.getParent();
                    // A view with no parent, or with a parent that is not a ViewGroup, is left
                    // where it is.
                    viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                    if (viewGroup != null) {
                        viewGroup.removeView(webView);
                    }
                    return;
                case 2:
                    ((PendingResult) this.target).complete(Boolean.TRUE);
                    return;
                default:
                    ((FrameLayout) this.target).setVisibility(View.GONE);
                    return;
            }
        }
}
