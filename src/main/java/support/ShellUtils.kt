package support

/** MainActivity's user-agent helper. */
object ShellUtils {
    /**
     * A configured user agent as it may go into a request header: each run of control characters
     * (line breaks included) becomes one space, and surrounding spaces are trimmed.
     */
    @JvmStatic
    fun cleanUserAgent(userAgent: String): String =
        Regex("[\\u0000-\\u001F\\u007F]+").replace(userAgent, " ").trim()
}
