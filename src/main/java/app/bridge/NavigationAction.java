package app.bridge;

import android.view.View;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0 slides the drawer open, 1 goes back, 2 loads the start URL, 3 posts MainActivityTask 5,
 * and any other kind shares.
 */
public final class NavigationAction implements Function0 {
    public final int kind;

    public final ShellNavigator owner;

    public NavigationAction(ShellNavigator owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ShellNavigator navigator = this.owner;
                // Runs only when both the scrim and the drawer panel exist.
                View scrim = navigator.scrimView;
                if (scrim != null) {
                    View panel = navigator.drawerPanel;
                    if (panel != null) {
                        scrim.setVisibility(View.VISIBLE);
                        scrim.setAlpha(0.0f);
                        scrim.animate().alpha(1.0f).setDuration(180L).start();
                        // The panel starts off screen by its width, but at least dp(300). A
                        // panel not yet laid out, with width 0, starts at -dp(300); one 1000px
                        // wide starts at -1000.
                        float width = panel.getWidth();
                        float minWidth = navigator.dp(300);
                        panel.setTranslationX(-(width < minWidth ? minWidth : width));
                        panel.animate().translationX(0.0f).setDuration(220L).start();
                    }
                }
                break;
            case 1:
                MainActivity activity = this.owner.activity;
                // Back does nothing when the WebView has no history.
                if (activity.getWebView().canGoBack()) {
                    activity.getWebView().goBack();
                }
                break;
            case 2:
                this.owner.activity.getWebView().loadUrl(this.owner.activity.startUrl());
                break;
            case 3:
                this.owner.activity.runOnUiThread(new MainActivityTask(this.owner.activity, 5));
                break;
            default:
                this.owner.handleAction("action:share");
                break;
        }
        return Unit.INSTANCE;
    }
}
