package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Runs the pending alarm scheduling once the permission request resolves, or reports the denial. */
public final class PermissionResultHandler implements Function1<Boolean, Unit> {
    public final AlarmScheduler task;
    public final WebBridge bridge;
    public final int alarmId;

    public PermissionResultHandler(AlarmScheduler task, WebBridge bridge, int alarmId) {
        this.task = task;
        this.bridge = bridge;
        this.alarmId = alarmId;
    }

    /**
     * result is unboxed, so null throws NullPointerException. On true the scheduling runs on the
     * calling thread; on false "permission_denied" is reported with the alarm id.
     */
    @Override public Unit invoke(Boolean result) {
        if (result) {
            this.task.invoke();
        } else {
            WebBridge.reportScheduleFailure(this.alarmId, this.bridge, "permission_denied");
        }
        return Unit.INSTANCE;
    }
}
