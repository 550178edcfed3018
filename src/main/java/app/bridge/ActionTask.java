/*
 * Runs one page-requested action chosen by kind. 0 opens a mail draft to primary, with secondary
 * as subject and extra as body. 1 lists the items of a JSON array held in primary. Any other value
 * starts a biometric check titled by primary and subtitled by secondary. Each branch does nothing
 * unless the host activity shows a local page. The dialog and biometric branches hand extra to
 * their callbacks, which deliver the outcome; the returned Unit carries nothing.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.json.JSONException;


/** Actions a page asks for: an e-mail draft, a list dialog or a biometric check. */
public final class ActionTask implements Function0<Unit> {
    public final int kind;
    public final BridgeHost host;
    public final String primary;
    public final String secondary;
    public final String extra;

    public ActionTask(int kind, BridgeHost host, String primary, String secondary, String extra) {
        this.kind = kind;
        this.host = host;
        this.primary = primary;
        this.secondary = secondary;
        this.extra = extra;
    }

    @Override
    public Unit invoke() {
        switch (kind) {
            case 0:
                com.garvora.shell.MainActivity ctx = host.activity;
                if (!ctx.isLocalPage()) return Unit.INSTANCE;
                // ACTION_SENDTO with a bare mailto: URI targets mail apps; EXTRA_EMAIL takes an
                // array, here holding one recipient.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{primary})
                        .putExtra(Intent.EXTRA_SUBJECT, secondary)
                        .putExtra(Intent.EXTRA_TEXT, extra);
                ctx.tryStartActivity(email, "No app can handle this action");
                return Unit.INSTANCE;
            case 1:
                com.garvora.shell.MainActivity activity = host.activity;
                // Showing a dialog for a finishing or destroyed activity would fail, so those
                // cases return early as well.
                if (!activity.isLocalPage() || activity.isFinishing() || activity.isDestroyed()) {
                    return Unit.INSTANCE;
                }
                String[] displayText;
                try {
                    // primary must be a JSON array. A malformed one is rethrown unchecked out of
                    // invoke().
                    org.json.JSONArray items = new org.json.JSONArray(primary);
                    displayText = new String[items.length()];
                    // getString coerces non-string items, so [1, "a"] yields the labels "1" and
                    // "a".
                    for (int i = 0; i < displayText.length; i++) displayText[i] = items.getString(i);
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
                // A blank secondary leaves the dialog untitled. Item taps go to DialogButtonClick
                // and cancelling goes to DialogCancelListener, both carrying extra.
                new AlertDialog.Builder(activity)
                        .setTitle(StringsKt.isBlank(secondary) ? null : secondary)
                        .setItems(displayText, new DialogButtonClick(host, extra, 3))
                        .setOnCancelListener(new DialogCancelListener(1, host, extra))
                        .show();
                return Unit.INSTANCE;
            default:
                String reason = primary;
                String message = secondary;
                com.garvora.shell.MainActivity bio = host.activity;
                if (!bio.isLocalPage()) return Unit.INSTANCE;
                ResultCallback onResult = new ResultCallback(host, extra);
                // The platform BiometricPrompt needs API 28, so older devices get false with
                // "unsupported" at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    onResult.invoke(Boolean.FALSE, "unsupported");
                    return Unit.INSTANCE;
                }
                try {
                    BiometricPrompt.Builder builder =
                            new BiometricPrompt.Builder(bio)
                                    .setTitle(StringsKt.isBlank(reason) ? "Verify it's you" : reason);
                    if (!StringsKt.isBlank(message)) builder.setSubtitle(message);
                    // Exactly one configuration path runs: the R helper from API 30, the Q helper
                    // on 29, or an explicit negative button on 28.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ApiR30Helper.configure(builder);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ApiR29Helper.configure(builder);
                    } else {
                        // Below Q a Cancel button is required.
                        builder.setNegativeButton(bio.getString(android.R.string.cancel),
                                bio.getMainExecutor(), new CancelClickListener(0, onResult));
                    }
                    // Authentication callbacks run on the activity's main executor, which is the
                    // UI thread.
                    builder.build().authenticate(new CancellationSignal(), bio.getMainExecutor(),
                            new BiometricCallback(onResult));
                } catch (SecurityException e) {
                    onResult.invoke(Boolean.FALSE, "unavailable");
                }
                return Unit.INSTANCE;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the JSONException itself escapes; the
        // RuntimeException return type only lets the caller write throw, and the method never
        // returns.
        throw (T) thrown;
    }
}
