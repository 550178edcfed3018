package n0

import android.os.Build

/** The platform's API level (Build.VERSION.SDK_INT); addSuppressed exists from 19 on. */
object JdkVersion {
    @JvmField
    val value: Int? = Build.VERSION.SDK_INT
}
