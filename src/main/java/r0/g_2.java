package r0;

import kotlin.jvm.internal.ReflectionFactory;

/** Holds the reflection factory (kotlin.jvm.internal.Reflection's factory). */
public final class g_2 {
    public static final ReflectionFactory a = new ReflectionFactory();

    private g_2() {
    }
}
