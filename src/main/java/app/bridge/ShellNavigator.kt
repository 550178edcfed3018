/*
 * Builds and updates the shell's navigation chrome from a JSON config. The toolbar, drawer and tab
 * sections are read once at construction, while the views are assigned to nullable fields by other
 * code. updateToolbar highlights the tab whose target's last path segment matches the current
 * page, and it uses each tab view's tag as that tab's idle color. handleAction sends "action:"
 * targets to the activity's WebView or to intents. Companion helpers parse colors, map icon names
 * to symbols and build ripple backgrounds.
 */
package app.bridge

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.garvora.shell.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

class ShellNavigator(@JvmField val activity: MainActivity, val config: JSONObject) {

    val toolbarConfig: JSONObject = config.optJSONObject("toolbar") ?: JSONObject()
    val drawer: JSONObject = config.optJSONObject("drawer") ?: JSONObject()
    val tabsConfig: JSONArray = config.optJSONArray("tabs") ?: JSONArray()

    @JvmField var drawerPanel: LinearLayout? = null
    @JvmField var scrimView: FrameLayout? = null
    var tabBar: LinearLayout? = null
    var toolbarView: TextView? = null

    var pageTitleView: TextView? = null

    // (target URL, tab view) pairs
    val tabEntries = ArrayList<Pair<String, LinearLayout>>()
    val drawerLabels = ArrayList<TextView>()

    // Accent color for the active tab
    val primaryColor: Int = Companion.parseColor(config.optString("accent"), Color.parseColor("#3B82F6"))

    fun hideDrawer() {
        // Both the scrim and the panel must already be assigned; if either is null, nothing
        // animates.
        val scrim = scrimView ?: return
        val drawer = drawerPanel ?: return
        // The panel slides left by its own width so it ends fully off-screen. Before layout its
        // width is 0, so it would not move.
        drawer.animate().translationX(-drawer.width.toFloat()).setDuration(200).start()
        // GONE is set only after the fade ends, so the scrim stays visible while it fades out.
        scrim.animate().alpha(0f).setDuration(200)
            .withEndAction { scrim.visibility = View.GONE }.start()
    }

    /**
     * The result is truncated, so 48 at density 2.75 gives 132.
     */
    fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * The button is a 48dp square with a circular ripple. The result of the action is ignored.
     */
    fun toolbarButton(label: String, color: Int, action: () -> Any?) = TextView(activity).apply {
        text = label
        setTextColor(color)
        textSize = 22f
        gravity = Gravity.CENTER
        background = rippleBackground(true)
        isClickable = true
        setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
    }

    fun updateToolbar(url: String?, title: String?, isAppPage: Boolean) {
        toolbarView?.visibility = if (isAppPage) View.VISIBLE else View.GONE
        // The page title is shown by default only when the toolbar's fixed "title" is blank. An
        // explicit "pageTitle" flag overrides this.
        val showTitle = toolbarConfig.optBoolean("pageTitle", toolbarConfig.optString("title").isBlank())
        // Titles starting with "http" are treated as URLs and skipped. In that case, or when the
        // title is blank, the previous title stays.
        if (showTitle && !title.isNullOrBlank() && !title.startsWith("http")) {
            pageTitleView?.text = title
        }
        if (url != null) {
            // -1 means no tab is highlighted. Later matches overwrite earlier ones, so the last
            // matching tab wins.
            var activeIndex = -1
            tabEntries.forEachIndexed { i, (targetUrl, _) ->
                if (targetUrl.isNotBlank()) {
                    // A tab whose resolveUrl result is null can never become active.
                    activity.resolveUrl(targetUrl)?.let { resolved ->
                        val urlBase = url.substringBefore('#').substringAfterLast('/')
                        val tabBase = resolved.substringBefore('#').substringAfterLast('/')
                        if (urlBase == tabBase) activeIndex = i
                    }
                }
            }
            tabEntries.forEachIndexed { i, (_, tabView) ->
                val isActive = i == activeIndex
                // Each tab view's tag must be an Int holding its idle color, or the cast throws.
                val color = if (isActive) primaryColor else tabView.tag as Int
                // Every child of a tab view is assumed to be a TextView, and child 0 is the one
                // scaled up when active.
                for (c in 0 until tabView.childCount) {
                    (tabView.getChildAt(c) as TextView).setTextColor(color)
                }
                (tabView.getChildAt(0) as TextView).scaleX = if (isActive) 1.12f else 1.0f
                (tabView.getChildAt(0) as TextView).scaleY = if (isActive) 1.12f else 1.0f
            }
        }
    }

    fun handleAction(target: String) {
        // The "action:" prefix is optional, and unknown names are silently ignored.
        when (target.removePrefix("action:")) {
            "back" -> if (activity.webView.canGoBack()) activity.webView.goBack()
            "home" -> activity.webView.loadUrl(activity.startUrl())
            "reload" -> activity.runOnUiThread(activity::reloadPage)
            "exit" -> activity.finishAndRemoveTask()
            "share" -> {
                // The URL is left out of the share text when the page is an internal asset URL or
                // a data: URL.
                val url = activity.webView.url?.takeIf { !it.startsWith("https://appassets.androidplatform.net") && !it.startsWith("data:") }
                // The title and URL are joined by a newline. If both are missing, the app label is
                // shared instead.
                val text = listOfNotNull(activity.webView.title, url).joinToString("\n").ifBlank { activity.appLabel() }
                val intent = Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share")
                activity.tryStartActivity(intent, "No app can handle this action")
            }
            "rate" -> activity.openExternal("market://details?id=${activity.packageName}")
            "settings" -> activity.tryStartActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:${activity.packageName}")), "No app can handle this action")
        }
    }

    /**
     * A valid "tabsColor" wins. Otherwise the text is darker gray on light backgrounds and lighter
     * gray on dark ones.
     */
    fun tabTextColor(background: Int): Int = Companion.parseColor(config.optString("tabsColor"),
        Color.parseColor(if (background.isLightColor()) "#6B7280" else "#9CA3AF"))

    /**
     * In dark mode a light color is replaced by the dark background moved 8% toward white. For
     * example, 18 + 237*8/100 = 36, giving rgb(36,36,36) from the default. Other colors pass
     * through unchanged.
     */
    fun adjustColor(color: Int): Int = if (activity.isDarkMode() && color.isLightColor()) {
        val bg = activity.config.darkBackground() ?: Color.rgb(18, 18, 18)
        val alpha = 8
        Color.rgb(
            Color.red(bg) + (255 - Color.red(bg)) * alpha / 100,
            Color.green(bg) + (255 - Color.green(bg)) * alpha / 100,
            Color.blue(bg) + (255 - Color.blue(bg)) * alpha / 100
        )
    } else color

    companion object {
        /**
         * Surrounding whitespace is trimmed. Blank input or input Color.parseColor rejects returns
         * the default.
         */
        fun parseColor(s: String, default: Int): Int =
            try { if (!s.isBlank()) Color.parseColor(s.trim()) else default } catch (e: IllegalArgumentException) { default }

        // ── Icon mapping: name → Unicode emoji/symbol ──────────────────
        val iconMap: Map<String, String> = mapOf(
            "home" to "🏠", "house" to "🏠",
            "star" to "⭐", "favorite" to "❤️", "heart" to "❤️",
            "settings" to "⚙️", "cog" to "⚙️", "gear" to "⚙️",
            "search" to "🔍", "user" to "👤", "person" to "👤", "account" to "👤", "profile" to "👤",
            "info" to "ℹ️", "help" to "❓",
            "mail" to "✉️", "email" to "✉️", "envelope" to "✉️",
            "phone" to "📞", "call" to "📞",
            "chat" to "💬", "message" to "💬", "comment" to "💬",
            "cart" to "🛒", "shopping_cart" to "🛒", "shop" to "🛍️", "store" to "🏪", "bag" to "🛍️",
            "share" to "📤",
            "bell" to "🔔", "notifications" to "🔔",
            "calendar" to "📅", "event" to "📅",
            "map" to "🗺️", "location" to "📍", "place" to "📍",
            "camera" to "📷", "photo" to "🖼️", "image" to "🖼️",
            "video" to "🎬", "music" to "🎵", "play" to "▶️",
            "list" to "📋", "menu" to "☰", "news" to "📰",
            "book" to "📖", "bookmark" to "🔖",
            "file" to "📄", "folder" to "📁",
            "download" to "⬇️", "upload" to "⬆️",
            "lock" to "🔒", "key" to "🔑", "gift" to "🎁",
            "trophy" to "🏆", "chart" to "📊", "stats" to "📊", "dashboard" to "📊",
            "wallet" to "👛", "money" to "💰", "payment" to "💳", "card" to "💳",
            // Navigation / actions
            "back" to "←", "arrow_back" to "←", "refresh" to "⟳", "reload" to "⟳",
            "close" to "✕", "add" to "➕", "plus" to "➕",
            "edit" to "✏️", "delete" to "🗑️", "trash" to "🗑️",
            "globe" to "🌐", "web" to "🌐", "link" to "🔗",
            "about" to "ℹ️", "contact" to "📇", "exit" to "🚪", "logout" to "🚪"
        )

        fun iconText(name: String): String {
            val cleaned = name.trim()
            if (cleaned.isEmpty()) return "•"
            // Already an emoji/symbol (non-ASCII) → return as-is
            if (cleaned.any { it.code > 127 }) return cleaned
            // The name is normalized in steps, so "fa-shopping-cart" becomes "shopping_cart".
            val key = cleaned.lowercase()
                .removePrefix("fa-")
                .removePrefix("mdi-")
                .removePrefix("ic_")
                .replace('-', '_')
            // Unknown names of up to two characters are returned as typed. Longer names show their
            // first letter uppercased, so "xyz" becomes "X".
            return iconMap[key] ?: if (cleaned.length <= 2) cleaned else cleaned.first().uppercase()
        }

        fun Int.isLightColor(): Boolean {
            val r = Color.red(this)
            val g = Color.green(this)
            val b = Color.blue(this)
            // This is a weighted luma on a 0–255 scale. White scores 255 and counts as light,
            // while pure red scores about 76 and counts as dark.
            val brightness = r * 0.299 + g * 0.587 + b * 0.114
            return brightness > 160.0
        }

        /**
         * The mask limits the ripple to an oval when circle is true and to the full bounds
         * otherwise. The ripple is translucent gray over transparent content.
         */
        fun rippleBackground(circle: Boolean) = RippleDrawable(
            ColorStateList.valueOf(Color.argb(40, 128, 128, 128)),
            GradientDrawable().apply { setColor(Color.TRANSPARENT) },
            GradientDrawable().apply {
                if (circle) shape = GradientDrawable.OVAL
                setColor(Color.WHITE)
            }
        )
    }
}
