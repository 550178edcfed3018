package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A callback that takes one boolean result. */
public interface BooleanCallback extends Function1<Boolean, Unit> {
}
