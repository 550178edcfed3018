package task;

import kotlin.jvm.functions.Function0;

/** Supplies a script (kotlin.jvm.functions.Function0): getScript() is invoke(). */
public interface Task<T> extends Function0<T> {
    T getScript();

    @Override
    default T invoke() {
        return getScript();
    }
}
