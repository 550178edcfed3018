package functions;

import kotlin.jvm.functions.Function0;

/** Work that gives a value (kotlin.jvm.functions.Function0): run() is invoke(). */
public interface Task<T> extends Function0<T> {
    T run();

    @Override
    default T invoke() {
        return run();
    }
}
