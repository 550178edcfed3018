package r0;

import java.io.Serializable;

/**
 * A mutable boolean that lambdas share (kotlin.jvm.internal.Ref.BooleanRef, whose field is
 * named element there and a here).
 */
public final class e_2 implements Serializable {
    public boolean a;

    @Override
    public String toString() {
        return String.valueOf(a);
    }
}
