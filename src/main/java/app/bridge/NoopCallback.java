package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Accepts a success flag and message and ignores them. */
public final class NoopCallback implements Function2<Boolean, String, Unit> {
    /**
     * Always returns Unit and has no side effects.
     */
    @Override
    public final Unit invoke(Boolean success, String message) {
        return Unit.INSTANCE;
    }
}
