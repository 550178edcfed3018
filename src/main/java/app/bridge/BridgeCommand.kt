/*
 * Runs one of several host-activity actions, chosen by an integer id, when called as a function
 * with no arguments. Every action except 3 first checks that the activity reports a local page and
 * does nothing otherwise. Action 3 returns the bridge's private shared preferences, and every
 * other path returns Unit. Any id outside 0 to 9 falls through to printing the web view, which
 * first checks that the page has finished loading and reports an error event if it has not.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import org.json.JSONObject

// actionId selects which bridge action this command runs.
class BridgeCommand(val bridge: WebBridge, val actionId: Int) : () -> Any {

    override fun invoke(): Any {
        val activity = bridge.activity
        when (actionId) {
            0 -> {
                if (activity.isLocalPage()) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(activity.webView.getWindowToken(), 0)
                }
            }
            1 -> {
                // runOnUiThread runs the task at once if this call is already on the UI thread,
                // and otherwise queues it there.
                if (activity.isLocalPage()) activity.runOnUiThread(MainActivityTask(activity, 5))
            }
            2 -> {
                // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists only from API 31 (S), so on older
                // devices this action does nothing.
                if (activity.isLocalPage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val packageName = activity.getPackageName()
                    val intent = Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:$packageName")
                    )
                    activity.tryStartActivity(intent, "No app can handle this action")
                }
            }
            // This action skips the local-page check.
            3 -> return activity.getSharedPreferences("fhta_bridge", Context.MODE_PRIVATE)
            4 -> {
                if (activity.isLocalPage()) {
                    val pkg = activity.getPackageName()
                    val marketUri = Uri.parse("market://details?id=$pkg")
                    val intent = Intent(Intent.ACTION_VIEW, marketUri)
                    // resolveActivity returns null when no installed app handles the market URI,
                    // and then the store's web page is opened instead.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.tryStartActivity(intent, "No app can handle this action")
                    } else {
                        activity.openExternal("https://play.google.com/store/apps/details?id=$pkg")
                    }
                }
            }
            5 -> {
                // With true, the whole task goes to the background without finishing, even when
                // this activity is not the task's root.
                if (activity.isLocalPage()) activity.moveTaskToBack(true)
            }
            6 -> {
                // Finishes the activity and also removes its task from the recents list.
                if (activity.isLocalPage()) activity.finishAndRemoveTask()
            }
            7 -> {
                // The true argument clears the disk cache files as well as the in-memory cache.
                if (activity.isLocalPage()) activity.webView.clearCache(true)
            }
            8 -> {
                if (activity.isLocalPage()) {
                    val url = activity.startUrl()
                    activity.webView.loadUrl(url)
                }
            }
            9 -> {
                if (activity.isLocalPage()) {
                    val packageName = activity.getPackageName()
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                    activity.tryStartActivity(intent, "No app can handle this action")
                }
            }
            else -> {
                if (activity.isLocalPage()) {
                    // Printing needs a fully loaded page. For example, progress 60 or a null URL
                    // emits fhta:error with action print and message page_not_loaded.
                    if (activity.webView.getProgress() < 100 || activity.webView.getUrl() == null) {
                        val data = JSONObject()
                            .put("action", "print")
                            .put("message", "page_not_loaded")
                        activity.dispatchEvent("fhta:error", data)
                    } else {
                        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                        var jobName = activity.getTitle()?.toString() ?: ""
                        // A null title, or a blank one such as "  ", becomes "Document", so the
                        // print job always has a visible name.
                        if (jobName.isBlank()) jobName = "Document"
                        // No attributes are set on the builder.
                        val attrs = PrintAttributes.Builder().build()
                        printManager.print(jobName, activity.webView.createPrintDocumentAdapter(jobName), attrs)
                    }
                }
            }
        }
        // Only action 3 returns a real value, so callers of any other action get Unit.
        return Unit
    }
}
