/*
 * Drives pull-to-refresh and edge-swipe navigation from touches on the page. ACTION_DOWN stores
 * the start point, and whether the page was at the top, in shared Ref holders. ACTION_MOVE uses
 * them to grow and fade in the refresh spinner while the user drags down. ACTION_UP or
 * ACTION_CANCEL either starts the spinning refresh or hides the spinner, and ACTION_UP alone may
 * also go back or forward. Every path returns false, so the touch is never consumed and the
 * WebView still handles it.
 */
package app.bridge;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.shell.util.ShellUtilsKt;

import com.garvora.shell.MainActivity;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class PullToRefreshTouchListener implements android.view.View.OnTouchListener {
    public final Ref.FloatRef startX;
    public final Ref.FloatRef startY;
    public final Ref.BooleanRef startedAtTop;
    public final MainActivity activity;
    /**
     * Extra pixels of pull, beyond 24dp, needed to start a refresh; it is also the drag length
     * that brings the spinner to full pull.
     */
    public final int slop;

    public PullToRefreshTouchListener(Ref.FloatRef startX, Ref.FloatRef startY,
                                      Ref.BooleanRef startedAtTop, MainActivity activity, int slop) {
        this.startX = startX;
        this.startY = startY;
        this.startedAtTop = startedAtTop;
        this.activity = activity;
        this.slop = slop;
    }

    @Override public boolean onTouch(View touched, MotionEvent event) {
        // Any action other than DOWN, UP, MOVE and CANCEL is ignored.
        int actionMasked = event.getActionMasked();
        // UP and CANCEL skip the inner branches and both reach the release handling further down.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked != MotionEvent.ACTION_MOVE) {
                    if (actionMasked != MotionEvent.ACTION_CANCEL) return false;
                } else {
                    // "pullToRefresh" defaults to true. startedAtTop is true only when the touch began
                    // with the page scrolled to the top.
                    if (activity.getConfig().json.optBoolean("pullToRefresh", true) && startedAtTop.element) {
                        float dy = event.getY() - startY.element;
                        // The drag must pass 24dp, be steeper than it is wide, and find the page
                        // still at the top.
                        if (dy > activity.dp(24) && Math.abs(event.getX() - startX.element) < dy && activity.getWebView().getScrollY() == 0) {
                            AnimatedView spinner = activity.refreshSpinner;
                            if (!spinner.spinning) {
                                spinner.setVisibility(View.VISIBLE);
                                // Example with dp(24) as 72px and slop 200: dy 172 gives progress
                                // 0.5, a translation of 60 and a scale of 0.8; scale stops at 1
                                // once progress reaches 1.
                                float progress = (dy - activity.dp(24)) / slop;
                                spinner.setTranslationY(Math.min(dy - activity.dp(24), (float) slop) * 0.6f);
                                spinner.setAlpha(ShellUtilsKt.coerceInFloat(progress, 0.3f));
                                spinner.setScaleX(Math.min((0.6f + (progress * 0.4f)), 1f));
                                spinner.setScaleY(spinner.getScaleX());
                                spinner.setPull(progress);
                                return false;
                            }
                            return false;
                        }
                        if (activity.refreshSpinner.getVisibility() == View.VISIBLE) {
                            // Once the finger comes back within 24dp, the half-shown spinner is
                            // hidden, unless a refresh is already spinning.
                            if (!activity.refreshSpinner.spinning && dy <= activity.dp(24)) {
                                activity.refreshSpinner.setVisibility(View.GONE);
                                return false;
                            }
                            return false;
                        }
                        return false;
                    }
                    return false;
                }
            }
            float dx = event.getX() - startX.element;
            float dy = event.getY() - startY.element;
            if (!activity.refreshSpinner.spinning) {
                // With the numbers above, a refresh needs dy over 272px at release; any shorter or
                // disqualified release calls hideRefreshSpinner instead.
                if (activity.getConfig().json.optBoolean("pullToRefresh", true) && startedAtTop.element && dy - activity.dp(24) > slop && activity.getWebView().getScrollY() == 0) {
                    AnimatedView spinner = activity.refreshSpinner;
                    if (!spinner.spinning) {
                        spinner.spinning = true;
                        spinner.scale = 1f;
                        // One turn every 900ms, repeated without end at constant speed and fed to
                        // the spinner through AnimatedFloatUpdater; the animator is kept on the
                        // spinner.
                        ValueAnimator rotation = ValueAnimator.ofFloat(0f, 360f);
                        rotation.setDuration(900L);
                        rotation.setRepeatCount(ValueAnimator.INFINITE);
                        rotation.setInterpolator(new LinearInterpolator());
                        rotation.addUpdateListener(new AnimatedFloatUpdater(spinner));
                        rotation.start();
                        spinner.animator = rotation;
                    }
                    activity.runOnUiThread(new MainActivityTask(activity, 5));
                    activity.refreshSpinner.postDelayed(new MainActivityTask(activity, 7), 3000L);
                } else {
                    activity.hideRefreshSpinner();
                }
            }
            boolean swipe = activity.getConfig().json.optBoolean("swipeNavigation", false);
            // Swipe navigation is off unless configured, and it only counts on ACTION_UP with more
            // than 160dp sideways and less than 60dp vertical travel.
            if (swipe && Math.abs(dx) > activity.dp(160) && Math.abs(dy) < activity.dp(60) && event.getActionMasked() == MotionEvent.ACTION_UP) {
                int edge = activity.dp(32);
                // A rightward swipe must start within 32dp of the left edge to go back; a leftward
                // one must start within 32dp of the right edge to go forward.
                if (dx > 0f && startX.element < edge && activity.getWebView().canGoBack()) {
                    activity.getWebView().goBack();
                    return false;
                }
                if (dx < 0f && startX.element > activity.getWebView().getWidth() - edge && activity.getWebView().canGoForward()) {
                    activity.getWebView().goForward();
                    return false;
                }
            }
            return false;
        } else {
            startX.element = event.getX();
            startY.element = event.getY();
            // Recorded at touch-down, so a drag that begins below the top never starts a refresh,
            // even if the page reaches the top mid-gesture.
            startedAtTop.element = activity.getWebView().getScrollY() == 0;
            return false;
        }
    }
}
