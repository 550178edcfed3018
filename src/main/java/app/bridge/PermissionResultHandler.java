package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Runs the pending alarm scheduling once the permission request resolves, or reports the denial. */
public final class PermissionResultHandler implements Function1<Boolean, Unit> {
    public final AlarmScheduler task;
    public final WebBridge scheduler;
    public final int requestCode;

    public PermissionResultHandler(AlarmScheduler task, WebBridge scheduler, int requestCode) {
        this.task = task;
        this.scheduler = scheduler;
        this.requestCode = requestCode;
    }

    /**
     * result is unboxed, so null throws NullPointerException. On true the scheduling runs on the
     * calling thread; on false "permission_denied" is reported with the request code.
     */
    @Override public Unit invoke(Boolean result) {
        if (result) {
            this.task.invoke();
        } else {
            WebBridge.reportScheduleFailure(this.requestCode, this.scheduler, "permission_denied");
        }
        return Unit.INSTANCE;
    }
}
