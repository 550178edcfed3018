package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Runs action when every permission is granted and otherwise sends permission_denied. The
 * bridge-first constructor sets mode 0, which posts the action through runOnUi. The task-first
 * constructor sets mode 1, which calls the action directly on the callback's thread.
 */
public final class PermissionGate implements Function1 {
    public final int mode;
    public final EventBridge bridge;
    public final Function0 action;
    public final String event;
    public final String callId;

    public PermissionGate(Function0 task, EventBridge eventBridge, String event, String callId) {
        this.mode = 1;
        this.action = task;
        this.bridge = eventBridge;
        this.event = event;
        this.callId = callId;
    }

    @Override
    public final Object invoke(Object granted) {
        boolean allGranted = ((Boolean) granted).booleanValue();
        switch (this.mode) {
            case 0:
                if (allGranted) {
                    this.bridge.runOnUi(this.action);
                } else {
                    this.bridge.sendError(this.event, this.callId, "permission_denied");
                }
                return Unit.INSTANCE;
            default:
                if (allGranted) {
                    this.action.invoke();
                } else {
                    this.bridge.sendError(this.event, this.callId, "permission_denied");
                }
                return Unit.INSTANCE;
        }
    }

    public PermissionGate(EventBridge bridge, Function0 action, String event, String callId) {
        this.mode = 0;
        this.bridge = bridge;
        this.action = action;
        this.event = event;
        this.callId = callId;
    }
}
