/*
 * Forwards a page dialog's button or list-item tap to WebBridge.sendDialogResult, passing the
 * platform's index and the dialog's id. A JSONException while building that message is rethrown
 * unchecked, because onClick cannot declare checked exceptions.
 */
package app.bridge;

import android.content.DialogInterface;

import org.json.JSONException;

/** A tap on a page dialog's button or list item, sent as "fhta:dialog" {id, button: index}. */
public final class DialogButtonClick implements DialogInterface.OnClickListener {
    public final BridgeHost host;
    public final String id;
    public final int kind;

    public DialogButtonClick(BridgeHost host, String id, int kind) {
        this.host = host;
        this.id = id;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            WebBridge.sendDialogResult(which, this.host, this.id);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
