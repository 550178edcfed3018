/*
 * Resolved once when the object is first used. runCatching turns a missing method into null, so
 * callers must check before invoking.
 */
package app.shell.util

import java.lang.reflect.Method

/** Throwable.addSuppressed, looked up by reflection; null where the platform lacks it. */
object AddSuppressedMethod {
    @JvmField
    val method: Method? = runCatching { Throwable::class.java.getMethod("addSuppressed", Throwable::class.java) }.getOrNull()
}
