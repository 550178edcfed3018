/*
 * Runs one of seven actions on an EventBridge as a Kotlin Function0, chosen by kind. Kinds 0 to 2
 * stop the location listener, cancel an open barcode scan, or fail the NFC read with stopped, and
 * each acts only while the activity shows a local page. Kinds 3 and 4 build and return a new
 * BarcodeScanner or NfcController. Kind 5 fires the scheduled cancel task if one is set. Any other
 * kind releases the camera and clears the permission and preview flags.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ControllerAction implements Function0 {
    public final int kind;
    public final EventBridge owner;

    public ControllerAction(EventBridge eventBridge, int kind) {
        this.kind = kind;
        this.owner = eventBridge;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
            case 0: {
                EventBridge bridge = this.owner;
                if (bridge.activity.isLocalPage()) {
                    bridge.stopLocationListener(false);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                EventBridge bridge = this.owner;
                // A non-null overlayLayout is what marks a scan as open; with no overlay there is
                // nothing to cancel, and no reply is sent.
                if (bridge.activity.isLocalPage() && bridge.scanManager().overlayLayout != null) {
                    BarcodeScanner scan = bridge.scanManager();
                    JSONObject cancelled = new JSONObject().put("ok", false).put("error", "cancelled");
                    Intrinsics.checkNotNullExpressionValue(cancelled, "put(...)");
                    scan.finishScan(cancelled);
                }
                return Unit.INSTANCE;
            }
            case 2: {
                EventBridge bridge = this.owner;
                if (bridge.activity.isLocalPage()) {
                    bridge.nfcManager().fail("stopped");
                }
                return Unit.INSTANCE;
            }
            // Only these two kinds return something other than Unit: a new controller built for
            // the activity.
            case 3:
                return new BarcodeScanner(this.owner.activity);
            case 4:
                return new NfcController(this.owner.activity);
            case 5: {
                CancelResponder cancelResponder = this.owner.scheduledTask;
                if (cancelResponder != null) {
                    cancelResponder.invoke();
                }
                return Unit.INSTANCE;
            }
            default: {
                // Unlike kinds 0 to 2, this runs whether or not a local page is shown.
                EventBridge bridge = this.owner;
                bridge.releaseCamera(false);
                bridge.permissionPending = false;
                bridge.resumePreview = false;
                return Unit.INSTANCE;
            }
            }
        } catch (Throwable e) {
            // JSONObject.put throws the checked JSONException, which invoke() cannot declare. It is
            // rethrown here unchanged.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
