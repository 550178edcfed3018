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

    public NavigationAction(ShellNavigator shellNavigator, int i) {
        this.kind = i;
        this.owner = shellNavigator;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ShellNavigator shellNavigator = this.owner;
                // Runs only when both the scrim and the drawer panel exist.
                View view = shellNavigator.scrimView;
                if (view != null) {
                    View view2 = shellNavigator.drawerPanel;
                    if (view2 != null) {
                        view.setVisibility(View.VISIBLE);
                        view.setAlpha(0.0f);
                        view.animate().alpha(1.0f).setDuration(180L).start();
                        // The panel starts off screen by its width, but at least dp(300). A
                        // panel not yet laid out, with width 0, starts at -dp(300); one 1000px
                        // wide starts at -1000.
                        float width = view2.getWidth();
                        float minWidth = shellNavigator.dp(300);
                        view2.setTranslationX(-(width < minWidth ? minWidth : width));
                        view2.animate().translationX(0.0f).setDuration(220L).start();
                    }
                }
                break;
            case 1:
                MainActivity mainActivity = this.owner.activity;
                // Back does nothing when the WebView has no history.
                if (mainActivity.getWebView().canGoBack()) {
                    mainActivity.getWebView().goBack();
                }
                break;
            case 2:
                MainActivity mainActivity2 = this.owner.activity;
                mainActivity2.getWebView().loadUrl(mainActivity2.startUrl());
                break;
            case 3:
                MainActivity mainActivity3 = this.owner.activity;
                mainActivity3.runOnUiThread(new MainActivityTask(mainActivity3, 5));
                break;
            default:
                this.owner.handleAction("action:share");
                break;
        }
        return Unit.INSTANCE;
    }
}
