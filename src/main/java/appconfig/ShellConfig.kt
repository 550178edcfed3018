/*
 * Wraps the parsed settings object and answers each setting with a fixed fallback when its key is
 * missing. Colours go through one of two parsers: color falls back to a given default, and
 * colorOrNull gives null.
 */
package appconfig

import android.graphics.Color
import app.shell.util.parseColorOr
import org.json.JSONObject

/** The app's settings (assets `fhta/config.json`), read through plainly named keys. */
class ShellConfig(@JvmField val json: JSONObject) {
    fun startPage(): String = json.optString("startPage", "index.html")

    fun bridgeEnabled(): Boolean = json.optBoolean("bridgeEnabled", true)

    fun splash(): JSONObject = json.optJSONObject("splash") ?: JSONObject()

    fun color(key: String, default: Int): Int = parseColorOr(json.optString(key, ""), default)

    /**
     * Blank, missing or unparsable values all give null, so darkBackground can tell an unset
     * colour from a set one.
     */
    fun colorOrNull(key: String): Int? {
        val s = json.optString(key, "")
        if (s.isBlank()) return null
        return try { Color.parseColor(s.trim()) } catch (e: IllegalArgumentException) { null }
    }

    /** "light", "dark" or "auto" (follow the system). */
    fun theme(): String = json.optString("theme", "auto")

    fun darkBackground(): Int? = colorOrNull("darkBackground")

    fun webSettings(): JSONObject = json.optJSONObject("webSettings") ?: JSONObject()

    fun deepLinkScheme(): String = json.optString("deepLinkScheme", "")
}
