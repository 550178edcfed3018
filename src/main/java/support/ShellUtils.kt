package support

import android.content.Context
import app.shell.util.loadConfig as loadShellConfig
import app.shell.util.parseColorOr
import appconfig.ShellConfig

/** MainActivity's names for the config and colour helpers of app/shell/util/FhtaUtilsKt.kt. */
object ShellUtils {
    @JvmStatic
    fun loadConfig(context: Context): ShellConfig = loadShellConfig(context)

    @JvmStatic
    fun parseColor(s: String, default: Int): Int = parseColorOr(s, default)

    /**
     * A configured user agent as it may go into a request header: each run of control characters
     * (line breaks included) becomes one space, and surrounding spaces are trimmed.
     */
    @JvmStatic
    fun cleanUserAgent(userAgent: String): String =
        Regex("[\\u0000-\\u001F\\u007F]+").replace(userAgent, " ").trim()
}
