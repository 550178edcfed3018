/*
 * Runs one UI or device action for the web page, chosen by kind, with payload as its single string
 * argument. Every branch first checks isLocalPage() on the host activity and does nothing when it
 * is false. The actions cover toasts, external links, haptics, settings screens, the title,
 * dialling, sensors, bar colors, contact picking, launcher shortcuts, the clipboard, maps and
 * orientation.
 */
package app.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.widget.Toast
import com.garvora.shell.MainActivity
import org.json.JSONArray

class UiActionTask(val kind: Int, val host: WebBridge, val payload: String) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> { if (host.activity.isLocalPage()) Toast.makeText(host.activity, payload, Toast.LENGTH_SHORT).show() }
            // payload is used as the package id in the store link.
            1 -> { if (host.activity.isLocalPage()) host.activity.openExternal("https://play.google.com/store/apps/details?id=${payload}") }
            2 -> { if (host.activity.isLocalPage()) host.activity.openExternal(payload) }
            // Unknown values fall back to VIRTUAL_KEY. CONFIRM and REJECT exist only from API 30,
            // so older devices use VIRTUAL_KEY and LONG_PRESS instead.
            3 -> { if (host.activity.isLocalPage()) { host.activity.webView.performHapticFeedback(when (payload) { "long" -> HapticFeedbackConstants.LONG_PRESS; "confirm" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY; "reject" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS; "tick", "light" -> HapticFeedbackConstants.CLOCK_TICK; else -> HapticFeedbackConstants.VIRTUAL_KEY }) } }
            4 -> {
                val activity = host.activity
                if (activity.isLocalPage()) {
                    // Unknown names open the general settings screen, and app notification
                    // settings need API 26 or later.
                    val action = when (payload) { "wifi" -> Settings.ACTION_WIFI_SETTINGS; "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS; "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS; "display" -> Settings.ACTION_DISPLAY_SETTINGS; "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Settings.ACTION_APP_NOTIFICATION_SETTINGS else Settings.ACTION_SETTINGS; else -> Settings.ACTION_SETTINGS }
                    val intent = Intent(action)
                    // The package extra tells the notification settings screen which app to show;
                    // the other screens receive it as well.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                    activity.tryStartActivity(intent, "No app can handle this action")
                }
            }
            5 -> { if (host.activity.isLocalPage()) { host.activity.title = payload; host.activity.chrome.pageTitleView?.text = payload } }
            // Uri.encode escapes the number, so "+1 555" becomes %2B1%20555.
            6 -> { if (host.activity.isLocalPage()) host.activity.openExternal("tel:${Uri.encode(payload)}") }
            7 -> { if (host.activity.isLocalPage()) host.activity.sensors.startSensor(payload, 100L) }
            // Here payload goes in the second color argument with null in the first; kind 12 does
            // the reverse.
            8 -> { if (host.activity.isLocalPage()) host.activity.applyBarColors(null, payload) }
            9 -> {
                val activity = host.activity
                // The picker lists phone-number rows, and ResultCallback gets payload and the
                // host.
                if (activity.isLocalPage()) activity.startActivityWithCallback(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), ResultCallback(payload, host))
            }
            10 -> {
                val activity = host.activity
                if (activity.isLocalPage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    val shortcutManager = activity.getSystemService(ShortcutManager::class.java)
                    if (shortcutManager != null) {
                        // payload must be a JSON array; anything else makes JSONArray throw, and
                        // then no shortcuts are set.
                        val entries = JSONArray(payload)
                        val shortcuts = ArrayList<ShortcutInfo>()
                        // At most four shortcuts are published.
                        for (i in 0..minOf(entries.length() - 1, 3)) {
                            val entry = entries.getJSONObject(i)
                            // Missing fields default to the id s<index> and the label Shortcut.
                            // Each shortcut uses the app icon and opens url in MainActivity with
                            // ACTION_VIEW.
                            shortcuts.add(ShortcutInfo.Builder(activity, entry.optString("id", "s$i")).setShortLabel(entry.optString("label", "Shortcut")).setIcon(Icon.createWithResource(activity, activity.applicationInfo.icon)).setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(entry.optString("url")), activity, MainActivity::class.java)).build())
                        }
                        // setDynamicShortcuts replaces every dynamic shortcut published before, so
                        // an empty list removes them all.
                        shortcutManager.setDynamicShortcuts(shortcuts)
                    }
                }
            }
            11 -> { if (host.activity.isLocalPage()) Toast.makeText(host.activity, payload, Toast.LENGTH_LONG).show() }
            12 -> {
                val activity = host.activity
                if (activity.isLocalPage()) {
                    activity.applyBarColors(payload, null)
                }
            }
            13 -> {
                val activity = host.activity
                if (activity.isLocalPage()) {
                    (activity.getSystemService("clipboard") as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", payload))
                }
            }
            // geo:0,0?q= asks a maps app to search for the encoded payload text.
            14 -> { if (host.activity.isLocalPage()) { host.activity.openExternal("geo:0,0?q=${Uri.encode(payload)}") } }
            else -> { if (host.activity.isLocalPage()) host.activity.setOrientation(payload) }
        }
    }
}
