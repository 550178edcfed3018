package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements android.content.DialogInterface.OnClickListener {

    public final int which;
    public final JsResult result;

    public JsDialogClickListener(JsResult jsResult, int which) {
        this.which = which;
        this.result = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog's button index is ignored. 0 confirms, 1 cancels, and any other value also
        // confirms.
        switch (this.which) {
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
