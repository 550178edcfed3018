/*
 * Reports a cancelled page dialog to WebBridge.sendDialogResult with the dialog's id.
 */
package app.bridge;

import android.content.DialogInterface;

import org.json.JSONException;

/** A page dialog dismissed without a choice, sent as "fhta:dialog" {id, button: -1}. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final BridgeHost host;
    public final String id;

    public DialogCancelListener(int kind, BridgeHost host, String id) {
        this.kind = kind;
        this.host = host;
        this.id = id;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        try {
            // -1 stands for "no choice", so both dialog listeners send the same message shape, and
            // the page reads a cancel like any other button.
            WebBridge.sendDialogResult(-1, this.host, this.id);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
