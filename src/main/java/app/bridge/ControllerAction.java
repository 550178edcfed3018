package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Kind 0 stops location updates, 1 cancels an open scan, 2 stops NFC, 3 and 4 create controllers,
 * 5 runs the scheduled task, and any other kind releases the camera and resets two flags. Kinds 0
 * to 2 act only for a local page.
 */
public final class ControllerAction implements q0.a_2 {
    public final int kind;
    public final EventBridge owner;

    public ControllerAction(EventBridge eventBridge, int kind) {
        this.kind = kind;
        this.owner = eventBridge;
    }

    @Override
    public final Object a() {
        try {
            switch (this.kind) {
            case 0: {
                EventBridge bridge = this.owner;
                if (bridge.activity.isLocalPage()) {
                    bridge.stopLocationListener(false);
                }
                return k0.e_2.c;
            }
            case 1: {
                EventBridge bridge = this.owner;
                // A cancel reply is sent only while the scan overlay is shown.
                if (bridge.activity.isLocalPage() && bridge.scanManager().overlayLayout != null) {
                    ShellController scan = bridge.scanManager();
                    JSONObject put = new JSONObject().put("ok", false).put("error", "cancelled");
                    Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                    scan.finishScan(put);
                }
                return k0.e_2.c;
            }
            case 2: {
                EventBridge bridge = this.owner;
                if (bridge.activity.isLocalPage()) {
                    bridge.nfcManager().fail("stopped");
                }
                return k0.e_2.c;
            }
            case 3:
                return new ShellController(this.owner.activity);
            case 4:
                return new NfcController(this.owner.activity);
            case 5: {
                CancelResponder cancelResponder = this.owner.scheduledTask;
                if (cancelResponder != null) {
                    cancelResponder.invoke();
                }
                return k0.e_2.c;
            }
            default: {
                EventBridge bridge = this.owner;
                bridge.releaseCamera(false);
                bridge.permissionPending = false;
                bridge.resumePreview = false;
                return k0.e_2.c;
            }
            }
        } catch (Throwable e) {
            // JSONObject.put throws the checked JSONException, which a() cannot declare. It is
            // rethrown here unchanged.
            throw sneakyThrow(e);
        }
    }

    // Relance l'exception vérifiée sans la déclarer.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
