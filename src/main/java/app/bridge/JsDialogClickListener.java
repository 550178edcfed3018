/*
 * Answers a pending web page dialog when a dialog button is clicked. Action 1 cancels the
 * JsResult, while action 0 and every other value confirm it. The index of the clicked button is
 * not consulted.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements android.content.DialogInterface.OnClickListener {

    public final int action;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int action) {
        this.action = action;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                this.result.confirm();
                return;
            case 1:
                this.result.cancel();
                return;
            default:
                this.result.confirm();
                return;
        }
    }
}
