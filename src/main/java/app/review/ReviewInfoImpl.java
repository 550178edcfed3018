/*
 * The concrete ReviewInfo holds the PendingIntent that launches the dialog and a flag for when no
 * dialog will appear. Both are fixed at construction.
 */
package app.review;

import android.app.PendingIntent;

/**
 * A review request's answer: confirmationIntent is the intent that shows the review dialog, and
 * noDialog is true when no dialog is to be shown.
 */
public final class ReviewInfoImpl extends ReviewInfo {
    public final PendingIntent confirmationIntent;
    public final boolean noDialog;

    public ReviewInfoImpl(PendingIntent confirmationIntent, boolean noDialog) {
        this.confirmationIntent = confirmationIntent;
        this.noDialog = noDialog;
    }
}
