package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Runs $action when every permission is granted and otherwise sends permission_denied. The
 * bridge-first constructor sets mode 0, which posts the action through runOnUi. The task-first
 * constructor sets mode 1, which calls the action directly on the callback's thread.
 */
public final class PermissionGate implements Function1 {
    public final int switching_field;
    public final EventBridge bridge;
    public final Function0 $action;
    public final String $callId;
    public final String $message;

    public PermissionGate(Function0 task, EventBridge eventBridge, String str, String str2) {
        this.switching_field = 1;
        this.$action = task;
        this.bridge = eventBridge;
        this.$callId = str;
        this.$message = str2;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean allGranted = ((Boolean) obj).booleanValue();
        switch (this.switching_field) {
            case 0:
                if (allGranted) {
                    this.bridge.runOnUi(this.$action);
                } else {
                    this.bridge.sendError(this.$callId, this.$message, "permission_denied");
                }
                return Unit.INSTANCE;
            default:
                if (allGranted) {
                    this.$action.invoke();
                } else {
                    this.bridge.sendError(this.$callId, this.$message, "permission_denied");
                }
                return Unit.INSTANCE;
        }
    }

    public PermissionGate(EventBridge bridge, Function0 action, String str, String str2) {
        this.switching_field = 0;
        this.bridge = bridge;
        this.$action = action;
        this.$callId = str;
        this.$message = str2;
    }
}
