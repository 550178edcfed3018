package app.bridge;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.WebBackForwardList;

import com.garvora.shell.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Kind 0 handles a button whose payload is a URL string. Any other kind handles a drawer item
 * whose JSON payload holds "url", and the drawer is hidden first. Built as (kind, payload) it is
 * one of the activity's own buttons: 0 opens the store page of Android System WebView, 1 closes
 * the external-page bar, 2 is the drawer scrim (kinds 3, 4 and 5 here).
 */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final ShellNavigator owner;
    public final Object payload;

    public ClickHandler(ShellNavigator owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    public ClickHandler(int button, Object payload) {
        this.kind = button + 3;
        this.owner = payload instanceof ShellNavigator ? (ShellNavigator) payload : null;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 3:
                ((MainActivity) this.payload).openExternal("market://details?id=com.google.android.webview");
                break;
            case 4: {
                // Leaves the external page: back to the last in-app page, or the start URL.
                MainActivity activity = (MainActivity) this.payload;
                WebBackForwardList list = activity.getWebView().copyBackForwardList();
                int index = list.getCurrentIndex() - 1;
                while (index >= 0 && !activity.isInternalUrl(list.getItemAtIndex(index).getUrl())) index--;
                if (index >= 0) {
                    activity.getWebView().goBackOrForward(index - list.getCurrentIndex());
                } else {
                    activity.getWebView().loadUrl(activity.startUrl());
                }
                break;
            }
            case 5:
                this.owner.hideDrawer();
                break;
            case 0:
                String url = (String) this.payload;
                ShellNavigator shellNavigator = this.owner;
                shellNavigator.activity.getWebView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Intrinsics.checkNotNull(url);
                MainActivity mainActivity = shellNavigator.activity;
                // URLs starting with "action:" go to handleAction. Others go through resolveUrl,
                // and nothing loads when it returns null.
                if (StringsKt.startsWith(url, "action:", false)) {
                    shellNavigator.handleAction(url);
                } else {
                    String resolvedUrl = mainActivity.resolveUrl(url);
                    if (resolvedUrl != null) {
                        mainActivity.getWebView().loadUrl(resolvedUrl);
                    }
                }
                break;
            default:
                JSONObject item = (JSONObject) this.payload;
                ShellNavigator navigator = this.owner;
                navigator.hideDrawer();
                // optString gives "" when "url" is absent, and that empty value still goes through
                // resolveUrl.
                String itemUrl = item.optString("url");
                Intrinsics.checkNotNullExpressionValue(itemUrl, "optString(...)");
                MainActivity activity = navigator.activity;
                if (StringsKt.startsWith(itemUrl, "action:", false)) {
                    navigator.handleAction(itemUrl);
                } else {
                    String resolvedItemUrl = activity.resolveUrl(itemUrl);
                    if (resolvedItemUrl != null) {
                        activity.getWebView().loadUrl(resolvedItemUrl);
                    }
                }
                break;
        }
    }
}
