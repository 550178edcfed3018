/*
 * Exposes native Android features to JavaScript running in the activity's WebView. Each
 * @JavascriptInterface method is called from the page and checks activity.isLocalPage() before
 * touching data or device state. It then either returns a plain value or JSON string directly, or
 * hands the work to the UI thread through runOnUiThread. Results that arrive later, such as
 * permission grants, dialog taps, notification outcomes and contact picks, go back to the page as
 * events through activity.dispatchEvent with a JSON payload. Permission calls share one mapping
 * (permissionsFor, isSpecialPermission) and the asked_ flags kept in the activity preferences, and
 * file calls are confined to the web folder by resolveWebFile.
 */
package app.bridge

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.biometrics.BiometricManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import androidx.core.net.toUri
import com.garvora.shell.MainActivity
import app.shell.util.cancelAlarm
import app.shell.util.decodeBase64
import app.shell.util.getFileShareUri
import app.shell.util.getSharedCacheDir
import app.shell.util.loadAlarmsJson
import app.shell.util.showNotification as showSystemNotification
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Bridge object whose annotated methods the page calls. WebView invokes JavascriptInterface
 * methods on a background thread, not the main thread, so anything touching views, windows or
 * dialogs is posted with runOnUiThread. Methods that must return a UI-thread value block briefly
 * through runOnUiThreadAndWait.
 */
class WebBridge(activity: MainActivity) : BridgeHost(activity) {

    /**
     * Activity-scoped private preferences, opened on first use. Page keys written by setPref share
     * this store with the asked_<permission> flags that requestPermission writes and
     * permissionStatus reads.
     */
    private val prefs: SharedPreferences by lazy { activity.getPreferences(Context.MODE_PRIVATE) }

    /**
     * Text-to-speech engine, created by the first speak call and reused by later calls and
     * stopSpeaking.
     */
    var tts: TextToSpeech? = null

    @JavascriptInterface
    fun notify(title: String, body: String) {
        if (!activity.isLocalPage()) return
        // The id is derived from the clock, and the modulo keeps it within a non-negative Int. For
        // example, 2_147_483_650 ms gives id 3. Two calls in the same millisecond get the same id.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        // bigText is passed empty, so only title and body are supplied; the permission checks and
        // result event come from showNotification.
        showNotification(id, title, body, "")
    }

    @JavascriptInterface
    fun setTitle(title: String) = runOnUiThread(UiActionTask(5, this, title))

    @JavascriptInterface
    fun toast(message: String) = runOnUiThread(UiActionTask(0, this, message))

    @JavascriptInterface
    fun toastLong(message: String) = runOnUiThread(UiActionTask(11, this, message))

    @JavascriptInterface
    fun share(text: String, title: String?) = runOnUiThread { ShareActionTask(this, text, title, 2).invoke() }

    @JavascriptInterface
    fun openExternal(url: String) = runOnUiThread(UiActionTask(2, this, url))

    @JavascriptInterface fun reload() = runOnUiThread { BridgeCommand(this, 1)() }
    @JavascriptInterface fun goHome() = runOnUiThread { activity.goHome() }
    @JavascriptInterface fun exitApp() = runOnUiThread { BridgeCommand(this, 6)() }
    @JavascriptInterface fun minimize() = runOnUiThread { BridgeCommand(this, 5)() }
    @JavascriptInterface fun rateApp() = runOnUiThread { activity.rateApp() }
    @JavascriptInterface fun openAppSettings() = runOnUiThread { activity.openAppSettings() }

    @JavascriptInterface
    fun getPref(key: String): String? =
        if (activity.isLocalPage()) prefs.getString(key, null) else null

    @JavascriptInterface
    fun setPref(key: String, value: String) {
        if (!activity.isLocalPage()) return
        prefs.edit().putString(key, value).apply()
    }

    @JavascriptInterface
    fun removePref(key: String) {
        if (!activity.isLocalPage()) return
        prefs.edit().remove(key).apply()
    }

    @JavascriptInterface
    fun canScheduleExact(): Boolean {
        if (!activity.isLocalPage()) return false
        // Before Android 12 there is no exact-alarm permission to check, so exact scheduling is
        // reported as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return am.canScheduleExactAlarms()
    }

    @JavascriptInterface
    fun openExactAlarmSettings() = runOnUiThread { BridgeCommand(this, 2)() }

    @JavascriptInterface
    fun interceptBack(enabled: Boolean) {
        if (!activity.isLocalPage()) return
        // Only stores the flag on the activity; the back-key handling that reads it is not in this
        // class.
        activity.backDelegated = enabled
    }

    @JavascriptInterface
    fun scheduleNotification(id: Int, title: String, body: String,
                             delayMs: Long, url: String?, repeatMs: Long, exact: Boolean) {
        if (!activity.isLocalPage()) return
        // Wrapped in a lambda so it can run either immediately or later from the permission
        // callback. Any exception from AlarmScheduler becomes a "failed" event posted on the UI
        // thread rather than an exception thrown back into the page.
        val schedule = {
            runCatching {
                AlarmScheduler(this, id, title, body, delayMs, url, repeatMs, exact).invoke()
            }.onFailure {
                runOnUiThread {
                    reportScheduleFailure(id, this@WebBridge, "failed")
                }
            }
            Unit
        }

        // On Android 13+ the runtime notification permission must be held before scheduling.
        // Otherwise a scheduled alarm would have nothing it may post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // activity.hasPermission decides whether a request may be made at all. If it refuses,
            // the page gets "not_enabled_in_app" and no request dialog appears.
            if (activity.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), false) { granted ->
                    if (granted) schedule()
                    else reportScheduleFailure(id, this@WebBridge, "not_enabled_in_app")
                }
            } else {
                reportScheduleFailure(id, this, "not_enabled_in_app")
            }
            // The early return matters: scheduling happens only inside the grant callback, so
            // falling through would schedule before the user answered.
            return
        }
        schedule()
    }

    @JavascriptInterface
    fun cancelNotification(id: Int) {
        if (!activity.isLocalPage()) return
        cancelAlarm(activity, id)
    }

    @JavascriptInterface
    fun listNotifications(): String =
        if (activity.isLocalPage()) loadAlarmsJson(activity).toString() else "[]"

    /**
     * Reports every outcome to the page as a notification event instead of returning a value,
     * because the permission path finishes asynchronously.
     */
    @JavascriptInterface
    override fun showNotification(id: Int, title: String, body: String, bigText: String) {
        if (!activity.isLocalPage()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The activity.hasPermission check runs first, so a refusal there ends the call
            // without a permission dialog.
            if (!activity.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                reportNotificationResult(this, id, false, "not_enabled_in_app")
                return
            }
            if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // On grant the method calls itself again, which re-runs both checks and then
                // reaches the posting code below.
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), false) { granted ->
                    if (granted) showNotification(id, title, body, bigText)
                    else reportNotificationResult(this@WebBridge, id, false, "not_enabled_in_app")
                }
                return
            }
        }
        // ok is whatever the posting helper returns.
        val ok = showSystemNotification(activity, id, title, body, null, bigText)
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The "blocked" error is attached whenever the system-wide toggle is off, even when ok is
        // true, so the page can tell a posted notification from one the user will see.
        reportNotificationResult(this, id, ok, if (!nm.areNotificationsEnabled()) "blocked" else null)
    }

    @JavascriptInterface
    fun getDeviceId(): String =
        if (!activity.isLocalPage()) ""
        else Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    @JavascriptInterface
    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun getAppInfo(): String {
        // Origin failures return the same JSON error shape used by getBattery and getDeviceInfo.
        if (!activity.isLocalPage()) return "{\"ok\":false,\"error\":\"origin\"}"
        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
        val versionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
        return JSONObject()
            .put("packageName", activity.packageName)
            .put("versionName", pi.versionName)
            .put("versionCode", versionCode)
            .put("name", activity.applicationInfo.loadLabel(activity.packageManager).toString())
            .put("firstInstall", pi.firstInstallTime)
            .put("lastUpdate", pi.lastUpdateTime)
            .put("targetSdk", activity.applicationInfo.targetSdkVersion)
            .put("deepLinkScheme", activity.config.deepLinkScheme())
            .put("minSdk", activity.applicationInfo.minSdkVersion)
            .toString()
    }

    @JavascriptInterface
    fun hasPermission(name: String): Boolean {
        if (!activity.isLocalPage()) return false
        // Special names have no runtime permission on this Android version, so the answer comes
        // from notificationsEnabled instead of checkSelfPermission.
        if (isSpecialPermission(name)) return notificationsEnabled(name)
        val perms = permissionsFor(name)
        // Unknown names, and names with no permission on this version (such as "storage" on
        // Android 10+), report false.
        if (perms.isEmpty()) return false
        // Every mapped permission must be granted. "location" needs both fine and coarse, so
        // coarse alone gives false.
        return perms.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    @JavascriptInterface
    fun openSystemSettings(which: String) = runOnUiThread {
        // runCatching swallows the failure when no activity handles the settings intent, so the
        // page gets no feedback.
        runCatching {
            // Matching is case-insensitive, and any unrecognised value opens the top-level
            // settings screen.
            val action = when (which.lowercase()) {
                "network", "wifi" -> Settings.ACTION_WIFI_SETTINGS
                "location", "gps" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
                "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
                "sound", "volume", "dnd" -> Settings.ACTION_SOUND_SETTINGS
                "display", "brightness" -> Settings.ACTION_DISPLAY_SETTINGS
                else -> Settings.ACTION_SETTINGS
            }
            activity.startActivity(Intent(action))
        }
    }

    @JavascriptInterface
    fun openStore(packageName: String) = runOnUiThread {
        // A blank package name means this app's own listing.
        val pkg = packageName.ifBlank { activity.packageName }
        // The store-app URI is tried first; if starting it throws, for example because no store
        // app is installed, the web store page is opened instead.
        val market = runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$pkg".toUri()))
        }
        if (market.isFailure) {
            runCatching {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=$pkg".toUri())
                )
            }
        }
    }

    @JavascriptInterface
    fun vibrate(ms: Long) {
        // Both the origin check and activity.hasPermission for VIBRATE must pass, otherwise
        // nothing happens.
        if (!activity.isLocalPage() || !activity.hasPermission(Manifest.permission.VIBRATE)) return
        val vib = getVibrator() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The duration is clamped to 1..10_000 ms because createOneShot rejects non-positive
            // durations. For example, 0 becomes 1 and 60_000 becomes 10_000. The pre-Android 8
            // branch passes ms unclamped.
            val dur = ms.coerceIn(1, 10_000)
            vib.vibrate(VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vib.vibrate(ms)
        }
    }

    @JavascriptInterface
    fun vibratePattern(patternJson: String): Boolean {
        // -1 means play the pattern once.
        return vibratePatternRepeat(patternJson, -1)
    }

    @JavascriptInterface
    fun vibratePatternRepeat(patternJson: String, repeat: Int): Boolean {
        if (!activity.isLocalPage() || !activity.hasPermission(Manifest.permission.VIBRATE)) return false
        val arr = runCatching { JSONArray(patternJson) }.getOrNull() ?: return false
        // The pattern must have 1 to 64 entries; an empty array or malformed JSON returns false
        // without vibrating.
        if (arr.length() == 0 || arr.length() > 64) return false
        // Entries alternate off/on durations starting with off. Non-numeric entries become 0, and
        // each value is clamped to 0..10_000 ms.
        val timings = LongArray(arr.length()) { i ->
            arr.optLong(i).coerceIn(0, 10_000)
        }
        // The repeat index is honoured only if it points into the array. For "[0,200,100,300]",
        // repeat 1 loops from the 200 ms entry, while repeat 5 or -3 plays once.
        val idx = if (repeat in timings.indices) repeat else -1
        val vib = getVibrator() ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vib.vibrate(VibrationEffect.createWaveform(timings, idx))
        } else {
            @Suppress("DEPRECATION")
            vib.vibrate(timings, idx)
        }
        return true
    }

    @JavascriptInterface
    fun haptic(kind: String) = runOnUiThread {
        // Haptic feedback is performed through the decor view, which must happen on the UI thread;
        // that is why the whole body is posted.
        val view = activity.window.decorView
        val feedback = when (kind.lowercase()) {
            "light" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                android.view.HapticFeedbackConstants.CONFIRM else
                android.view.HapticFeedbackConstants.VIRTUAL_KEY
            "medium" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                android.view.HapticFeedbackConstants.CONFIRM else
                android.view.HapticFeedbackConstants.CONTEXT_CLICK
            "heavy" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                android.view.HapticFeedbackConstants.REJECT else
                android.view.HapticFeedbackConstants.LONG_PRESS
            "success" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                android.view.HapticFeedbackConstants.CONFIRM else
                android.view.HapticFeedbackConstants.VIRTUAL_KEY
            "warning" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                android.view.HapticFeedbackConstants.GESTURE_START else
                android.view.HapticFeedbackConstants.VIRTUAL_KEY
            "error" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                android.view.HapticFeedbackConstants.REJECT else
                android.view.HapticFeedbackConstants.LONG_PRESS
            "selection", "tick" -> android.view.HapticFeedbackConstants.CLOCK_TICK
            "keyboardtap" -> android.view.HapticFeedbackConstants.KEYBOARD_TAP
            "keyboardrelease" -> android.view.HapticFeedbackConstants.KEYBOARD_RELEASE
            "longpress" -> android.view.HapticFeedbackConstants.LONG_PRESS
            "confirm" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                android.view.HapticFeedbackConstants.CONFIRM else
                android.view.HapticFeedbackConstants.VIRTUAL_KEY
            "reject" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                android.view.HapticFeedbackConstants.REJECT else
                android.view.HapticFeedbackConstants.LONG_PRESS
            else -> android.view.HapticFeedbackConstants.VIRTUAL_KEY
        }
        view.performHapticFeedback(feedback)
    }

    @JavascriptInterface
    fun getBattery(): String {
        if (!activity.isLocalPage()) return "{\"ok\":false,\"error\":\"origin\"}"
        val bm = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The capacity property is the charge level as a percentage.
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val charging = bm.isCharging
        return JSONObject().put("level", level).put("charging", charging).toString()
    }

    @JavascriptInterface
    fun networkType(): String {
        if (!activity.isLocalPage()) return ""
        // Without ACCESS_NETWORK_STATE the type is reported as "unknown" rather than "none".
        if (!activity.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) return "unknown"
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, means "none".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return when {
            // Checks run in this order, so a VPN running over Wi-Fi reports "wifi" and "vpn"
            // appears only when no physical transport matches.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
    }

    @JavascriptInterface
    fun isOnline(): Boolean {
        if (!activity.isLocalPage()) return false
        // Anything other than "none" counts as online. That includes "unknown", so an app without
        // ACCESS_NETWORK_STATE always reports online.
        return networkType() != "none"
    }

    @JavascriptInterface
    fun biometricAvailable(): Boolean {
        if (!activity.isLocalPage()) return false
        // BiometricManager only exists from Android 10, and the USE_BIOMETRIC permission must also
        // pass activity.hasPermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !activity.hasPermission(Manifest.permission.USE_BIOMETRIC)) return false
        // Any exception from the system service is treated as not available.
        return runCatching {
            val bm = activity.getSystemService(BiometricManager::class.java)
            bm?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(false)
    }

    @JavascriptInterface
    fun biometric(id: String, title: String, subtitle: String) = runOnUiThread {
        // The outcome of the prompt is handled by activity.authenticate; this call returns
        // immediately.
        activity.authenticate(id, title, subtitle)
    }

    @JavascriptInterface
    fun permissionStatus(name: String): String {
        if (!activity.isLocalPage()) return ""
        if (isSpecialPermission(name)) {
            // Special names never return "prompt": they are granted or blocked purely by the
            // system notification toggle.
            return if (notificationsEnabled(name)) "granted" else "blocked"
        }
        val perms = permissionsFor(name)
            .filter { activity.hasPermission(it) }
        if (perms.isEmpty()) return "unavailable"
        if (perms.isEmpty()) {
            return "granted"
        }
        if (perms.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            return "granted"
        }
        // Only the first mapped permission decides the prompt/blocked answer. For "location" that
        // is the fine-location flag written by requestPermission.
        val key = "asked_${perms[0]}"
        val asked = prefs.getBoolean(key, false)
        var allowed = false
        // shouldShowRequestPermissionRationale is queried on the UI thread. If the wait times out,
        // allowed stays false.
        runOnUiThreadAndWait { allowed = activity.shouldShowRequestPermissionRationale(perms[0]) }
        // A permission that was requested before, and for which the system no longer offers a
        // rationale, is treated as permanently denied. Before the first request, asked is false,
        // so the answer is "prompt". After one plain denial the rationale is true, so it is still
        // "prompt".
        if (asked && !allowed) return "blocked"
        return "prompt"
    }

    // Runs the action on the UI thread and waits up to two seconds for it to finish.
    fun runOnUiThreadAndWait(action: () -> Unit) {
        // Already on the main thread, the action runs directly. Posting it and waiting here would
        // block the very thread that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
            return
        }
        val latch = CountDownLatch(1)
        activity.runOnUiThread {
            try {
                action()
            } finally {
                // Counting down in finally releases the waiting caller even if the action throws
                // on the UI thread.
                latch.countDown()
            }
        }
        // After two seconds the caller continues even if the action has not run. Callers therefore
        // read their variable's initial value, such as false, on timeout.
        latch.await(2, TimeUnit.SECONDS)
    }

    fun runOnUiThread(action: () -> Unit) {
        // All posted bridge work is wrapped in TaskRunner before reaching the activity's UI queue.
        activity.runOnUiThread(TaskRunner(action, this, 2))
    }

    @JavascriptInterface
    fun shouldShowRationale(name: String): Boolean {
        // Special names have no runtime permission, so no rationale can ever be shown for them.
        if (!activity.isLocalPage() || isSpecialPermission(name)) return false
        val perms = permissionsFor(name).filter { activity.hasPermission(it) }
        if (perms.isEmpty()) return false
        var show = false
        runOnUiThreadAndWait {
            // True if the system would show a rationale for any one of the mapped permissions, for
            // example either of the two location permissions.
            show = perms.any { activity.shouldShowRequestPermissionRationale(it) }
        }
        return show
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getDeviceInfo(): String {
        if (!activity.isLocalPage()) return "{\"ok\":false,\"error\":\"origin\"}"
        val dm = activity.resources.displayMetrics
        return JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("brand", Build.BRAND)
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("language", Locale.getDefault().toLanguageTag())
            .put("screenWidth", dm.widthPixels)
            .put("screenHeight", dm.heightPixels)
            .put("density", dm.density.toDouble())
            .put("isTablet", activity.resources.configuration.smallestScreenWidthDp >= 600)
            .put("darkMode", activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            ).toString()
    }

    fun notificationsEnabled(name: String): Boolean {
        // Any name containing "notification", in any case, checks the system-wide notification
        // toggle. Other special names, such as activity recognition below Android 10, count as
        // enabled.
        return if (name.lowercase().contains("notification")) {
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.areNotificationsEnabled()
        } else {
            true
        }
    }

    @JavascriptInterface
    fun requestPermission(name: String) {
        if (!activity.isLocalPage()) return
        if (isSpecialPermission(name)) {
            // Special names cannot be requested, so the page immediately gets the current state as
            // a permission event.
            activity.dispatchEvent(
                "fhta:permission",
                JSONObject().put("name", name).put("granted", notificationsEnabled(name))
            )
        } else {
            val perms = permissionsFor(name)
                .filter { activity.hasPermission(it) }
                .toTypedArray()
            if (perms.isEmpty()) {
                activity.dispatchEvent(
                    "fhta:permission",
                    JSONObject().put("name", name).put("granted", false)
                )
            } else {
                // The asked_ flags are written before the dialog opens, so a later
                // permissionStatus can tell "never asked" from "denied for good" even if the app
                // dies mid-request.
                for (p in perms) {
                    prefs.edit().putBoolean("asked_$p", true).apply()
                }
                // granted is one boolean for the whole array, reported under the page's original
                // name, not the platform permission names.
                activity.requestPermissions(perms, false) { granted ->
                    activity.dispatchEvent("fhta:permission",
                        JSONObject().put("name", name).put("granted", granted))
                }
            }
        }
    }

    @JavascriptInterface
    fun readClipboard(): String {
        return runCatching {
            // The origin check sits inside runCatching, so it and any clipboard exception both
            // yield an empty string.
            if (!activity.isLocalPage()) return@runCatching ""
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip ?: return@runCatching ""
            if (clip.itemCount > 0) {
                // Only the first clip item is read; coerceToText turns URIs or intents into text
                // where it can.
                clip.getItemAt(0)?.coerceToText(activity)?.toString() ?: ""
            } else {
                ""
            }
        }.getOrDefault("")
    }

    @JavascriptInterface
    fun email(to: String, subject: String, body: String) = runOnUiThread {
        ActionTask(0, this, to, subject, body).invoke()
    }

    @JavascriptInterface
    fun sms(number: String, body: String) = runOnUiThread { ShareActionTask(this, number, body, 3).invoke() }

    @JavascriptInterface
    fun call(number: String) = runOnUiThread(UiActionTask(6, this, number))

    @JavascriptInterface
    fun print() = runOnUiThread {
        activity.printWebContents()
    }

    @JavascriptInterface
    fun saveBase64File(fileName: String, mimeType: String, base64: String): Boolean {
        if (!activity.isLocalPage()) return false
        // A base64 decode failure is shown to the user on the UI thread and returns false before
        // any file is touched.
        val bytes = runCatching { decodeBase64(base64) }.getOrElse {
            runOnUiThread { activity.showDownloadError(it) }
            return false
        }
        // The write permission is requested only below Android 10, only when
        // activity.hasPermission allows it, and only when it is not already granted.
        val askWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
            activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        val writeTask = { activity.saveToDownloads(fileName, mimeType, bytes) }
        if (askWrite) {
            activity.requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                false
            ) { Thread { writeTask() }.start() }
            // true here means the save was started; success or failure of the write itself is
            // reported by saveToDownloads, not by this return value.
            return true
        }
        Thread { writeTask() }.start()
        return true
    }

    @JavascriptInterface
    fun shareAppFile(name: String, mimeType: String): Boolean {
        if (!activity.isLocalPage()) return false
        return try {
            // Lookup order: first the web folder (a path escaping it throws and ends up as false),
            // then the cache directory by bare file name. For example, "a/b/c.txt" is looked up
            // there as "c.txt".
            val src = resolveWebFile(name).takeIf { it.isFile }
                ?: File(activity.cacheDir, File(name).name).takeIf { it.isFile }
                ?: error("not found")
            val out = File(getSharedCacheDir(activity), src.name)
            // The file is copied into the shared cache directory under the same name, replacing
            // any earlier copy, so repeated shares of one file do not pile up.
            src.copyTo(out, overwrite = true)
            // A blank MIME type is inferred from the extension, case-insensitively. "report.PDF"
            // maps to application/pdf, and unknown or missing extensions fall back to
            // application/octet-stream.
            val mime = mimeType.ifBlank {
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(src.name.substringAfterLast('.', "").lowercase())
                    ?: "application/octet-stream"
            }
            val uri = getFileShareUri(activity, out)
            runOnUiThread { ShareIntentTask(mime, uri, this, out, 1).invoke() }
            true
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun shareFile(fileName: String, mimeType: String, base64: String): Boolean {
        if (!activity.isLocalPage()) return false
        return try {
            // Directory parts of fileName are dropped and an existing file of the same name is
            // overwritten; decode or write errors return false.
            val out = File(getSharedCacheDir(activity), File(fileName).name)
            out.writeBytes(decodeBase64(base64))
            val uri = getFileShareUri(activity, out)
            runOnUiThread { ShareIntentTask(mimeType, uri, this, fileName, 2).invoke() }
            true
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun getLaunchUrl(): String = if (activity.isLocalPage()) activity.deepLinkUrl ?: "" else ""

    @JavascriptInterface
    fun openMaps(query: String) = runOnUiThread {
        // Two numeric fields separated by a comma are treated as coordinates. "48.85,2.35" becomes
        // a geo URI centred there with the same query, while any other text is URL-encoded as a
        // search around 0,0.
        val uri = if (query.matches(Regex("^[-0-9.]+,[-0-9.]+$"))) {
            Uri.parse("geo:$query?q=$query")
        } else {
            Uri.parse("geo:0,0?q=${Uri.encode(query)}")
        }
        // If no maps app can handle the intent, the failure is swallowed silently.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }

    @JavascriptInterface fun setKeepScreenOn(enabled: Boolean) = runOnUiThread { ScreenFlagTask(this, enabled, 0).invoke() }

    @JavascriptInterface fun setSecure(enabled: Boolean) = runOnUiThread { ScreenFlagTask(this, enabled, 1).invoke() }

    @JavascriptInterface fun setFullscreen(enabled: Boolean) = runOnUiThread { ScreenFlagTask(this, enabled, 2).invoke() }

    @JavascriptInterface
    fun setBrightness(value: Float) = runOnUiThread {
        val lp = activity.window.attributes
        // Window attributes only take effect when reassigned to the window, hence the
        // copy-modify-set. The value is not clamped: 0..1 sets brightness, and a negative value
        // follows the system setting.
        lp.screenBrightness = value
        activity.window.attributes = lp
    }

    @JavascriptInterface
    fun speak(text: String, lang: String?) {
        if (!activity.isLocalPage()) return
        val engine = tts
        if (engine != null) {
            // The language is changed only when one is given, so it otherwise stays at whatever
            // the previous call set. QUEUE_FLUSH cuts off any speech in progress.
            if (!lang.isNullOrBlank()) engine.setLanguage(Locale.forLanguageTag(lang))
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "fhta")
            return
        }
        // Engine start-up is asynchronous: the first call creates the engine, and the text passed
        // to that call is spoken from the init callback, only if initialisation succeeds.
        tts = TextToSpeech(activity) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.apply {
                    if (!lang.isNullOrBlank()) setLanguage(Locale.forLanguageTag(lang))
                    speak(text, TextToSpeech.QUEUE_FLUSH, null, "fhta")
                }
            }
        }
    }

    @JavascriptInterface
    fun stopSpeaking() {
        if (activity.isLocalPage()) tts?.stop()
    }

    /** Native action sheet — taps return via the "fhta:action" event. */
    @JavascriptInterface
    fun actionSheet(id: String, title: String, itemsJson: String) = runOnUiThread {
        if (!activity.isLocalPage()) return@runOnUiThread
        // Malformed JSON gives an empty list rather than an error; empty labels are shown as "-".
        val items = runCatching { JSONArray(itemsJson) }.getOrElse { JSONArray() }
        val labels = Array(items.length()) { items.optString(it).ifEmpty { "-" } }
        AlertDialog.Builder(activity)
            .setTitle(title.ifEmpty { null })
            .setItems(labels) { _, i ->
                activity.dispatchEvent(
                    "fhta:action",
                    JSONObject().put("id", id).put("index", i).put("label", labels[i]))
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                activity.dispatchEvent("fhta:action",
                    JSONObject().put("id", id).put("index", -1).put("label", ""))
            }
            .setOnCancelListener { activity.dispatchEvent("fhta:action",
                JSONObject().put("id", id).put("index", -1).put("label", "")) }
            .setOnDismissListener { activity.deviceBridge.activeSheet = null }
            .show().also { activity.deviceBridge.activeSheet = it }
    }

    @JavascriptInterface
    fun dialog(id: String, title: String, message: String, buttonsJson: String) = runOnUiThread {
        // Malformed JSON falls back to a single "OK" button, while a valid empty array gives a
        // dialog that can only be cancelled.
        val buttons = runCatching {
            val arr = JSONArray(buttonsJson)
            Array(arr.length()) { arr.optString(it).ifEmpty { "-" } }
        }.getOrElse { arrayOf("OK") }
        val builder = AlertDialog.Builder(activity)
            .setTitle(title.ifEmpty { null })
            .setMessage(message.ifEmpty { null })
        // Map up to 3 buttons onto AlertDialog's POSITIVE/NEUTRAL/NEGATIVE
        // slots (extra buttons are dropped).
        buttons.getOrNull(0)?.let {
            builder.setPositiveButton(it) { _, _ -> sendDialogResult(0, this@WebBridge, id) }
        }
        buttons.getOrNull(1)?.let {
            builder.setNeutralButton(it) { _, _ -> sendDialogResult(1, this@WebBridge, id) }
        }
        buttons.getOrNull(2)?.let {
            builder.setNegativeButton(it) { _, _ -> sendDialogResult(2, this@WebBridge, id) }
        }
        // Dismissal by back or tapping outside reports button -1.
        builder.setOnCancelListener { sendDialogResult(-1, this@WebBridge, id) }
        builder.show()
    }

    @JavascriptInterface
    fun download(url: String, fileName: String) = runOnUiThread { ShareActionTask(this, url, fileName, 0).invoke() }

    @JavascriptInterface
    fun http(id: String, requestJson: String) {
        if (!activity.isLocalPage()) return
        // The origin is read now, on the calling thread, so the request keeps the origin of the
        // page that issued it even if the page navigates before the thread runs.
        val origin = activity.currentOrigin
        // The request runs on its own thread; its result is handled inside performHttpRequest.
        Thread { activity.performHttpRequest(id, requestJson, origin) }.start()
    }

    @JavascriptInterface
    fun hideKeyboard() = runOnUiThread { BridgeCommand(this, 0)() }

    @JavascriptInterface
    fun clearCache() = runOnUiThread { activity.clearAppCache() }

    @JavascriptInterface
    fun setOrientation(value: String) = runOnUiThread(UiActionTask(15, this, value))

    @JavascriptInterface
    fun setShortcuts(json: String) = runOnUiThread {
        if (!activity.isLocalPage()) return@runOnUiThread
        // Shortcut APIs exist only from Android 7.1; older devices silently ignore the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return@runOnUiThread
        runCatching {
            val sm = activity.getSystemService(android.content.pm.ShortcutManager::class.java)
                ?: return@runCatching
            val arr = JSONArray(json)
            // getJSONObject throws on any non-object entry; runCatching then drops the whole batch
            // and no shortcuts change.
            val list = List(arr.length()) { i -> arr.getJSONObject(i) }.mapIndexed { i, it ->
                val id = it.optString("id").ifEmpty { "s$i" }.take(50)
                val label = it.optString("label").ifEmpty { "-" }
                val path = it.optString("path").ifEmpty { "/" }
                android.content.pm.ShortcutInfo.Builder(activity, id)
                    .setShortLabel(label)
                    .setLongLabel(label)
                    .setIntent(
                        Intent(Intent.ACTION_VIEW,
                            "${activity.config.deepLinkScheme()}:$path".toUri())
                            .setPackage(activity.packageName)
                    )
                    .build()
            }
            // setDynamicShortcuts replaces every existing dynamic shortcut, so an empty array
            // clears them all.
            sm.setDynamicShortcuts(list)
        }
    }

    @JavascriptInterface
    fun whatsapp(number: String, text: String) = runOnUiThread { ShareActionTask(this, number, text, 1).invoke() }

    @JavascriptInterface
    fun torch(enabled: Boolean): Boolean {
        if (!activity.isLocalPage()) return false
        return try {
            val cm = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // The first camera reporting a flash unit is used; a device without one returns false.
            val camId = cm.cameraIdList.firstOrNull { id ->
                cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return false
            cm.setTorchMode(camId, enabled)
            true
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun setStatusBarColor(hex: String) = runOnUiThread(UiActionTask(12, this, hex))

    @JavascriptInterface
    fun setNavigationBarColor(hex: String) = runOnUiThread(UiActionTask(8, this, hex))

    @JavascriptInterface
    fun copyToClipboard(text: String) = runOnUiThread(UiActionTask(13, this, text))

    @JavascriptInterface
    fun addCalendarEvent(title: String, startTimeMs: Long, endTimeMs: Long, location: String, description: String) =
        runOnUiThread { CalendarEventTask(this, title, startTimeMs, endTimeMs, location, description).invoke() }

    @JavascriptInterface
    fun pickContact(id: String) = runOnUiThread {
        if (!activity.isLocalPage()) return@runOnUiThread
        // The id is stored before launching so the result handler can attach it to the contact
        // event.
        activity.pendingContactId = id
        val intent = Intent(Intent.ACTION_PICK, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
        // If no app can pick a phone contact, the page gets an immediate failure event instead.
        if (activity.packageManager.resolveActivity(intent, 0) != null) {
            activity.startActivityForResult(intent, MainActivity.REQ_PICK_CONTACT)
        } else {
            activity.dispatchEvent("fhta:contact", JSONObject().put("id", id).put("ok", false).put("error", "not_available"))
        }
    }

    @JavascriptInterface
    fun sensorsAvailable(): String {
        // Success returns a bare JSON array of names, but the origin failure returns an error
        // object, so callers must check the shape.
        if (!activity.isLocalPage()) return """{"ok":false,"error":"origin"}"""
        val mgr = activity.sensors.sensorManager
        val names = listOf(
            "accelerometer", "gyroscope", "magnetometer",
            "light", "proximity", "pressure",
            "gravity", "linear_acceleration", "rotation",
            "humidity", "temperature", "steps", "step_detector",
        )
        val available = names.filter { name ->
            val type = SensorBridge.sensorTypeOf(name)
                ?: return@filter false
            mgr.getDefaultSensor(type) != null
        }
        return JSONArray(available).toString()
    }

    @JavascriptInterface
    fun sensorStart(type: String, intervalMs: Long): Boolean {
        if (!activity.isLocalPage()) return false
        var started = false
        // The start result is read back on the UI thread; a two-second timeout reports false.
        runOnUiThreadAndWait { started = activity.sensors.startSensor(type, intervalMs) }
        return started
    }

    @JavascriptInterface
    fun sensorStop(type: String) = runOnUiThread {
        activity.sensors.stopSensor(type)
    }

    @JavascriptInterface
    fun compass(enabled: Boolean): Boolean {
        if (!activity.isLocalPage()) return false
        var started = false
        // Returns what setCompassActive reports, or false if the UI thread did not answer within
        // two seconds.
        runOnUiThreadAndWait { started = activity.sensors.setCompassActive(enabled) }
        return started
    }

    // Resolves a path inside the app's "web" folder and rejects paths that escape it.
    fun resolveWebFile(name: String): File {
        // The web folder is created on demand, so the first file call works on a fresh install.
        val root = File(activity.filesDir, "web")
        root.mkdirs()
        val file = File(root, name)
        val rootPath = root.canonicalPath
        // Canonical paths remove ".." and symlinks before the prefix test. "../x" fails, and so
        // does a sibling such as "web2/x", because of the appended separator. An empty name or "."
        // resolves to the root itself and also fails with "bad path".
        require(file.canonicalPath.startsWith(rootPath + File.separator)) { "bad path" }
        return file
    }

    @JavascriptInterface
    fun fsRead(name: String): String? {
        return runCatching {
            if (!activity.isLocalPage()) return@runCatching null
            // Missing files, bad paths and origin failures all give null.
            resolveWebFile(name)
                .reader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull()
    }

    @JavascriptInterface
    fun fsWrite(name: String, text: String, append: Boolean): Boolean {
        return runCatching {
            if (!activity.isLocalPage()) return@runCatching false
            val file = resolveWebFile(name)
            // Parent folders are created so nested names such as "data/a.json" can be written
            // directly; text is UTF-8.
            file.parentFile?.mkdirs()
            if (append) file.appendText(text) else file.writeText(text)
            true
        }.getOrDefault(false)
    }

    @JavascriptInterface
    fun fsDelete(name: String): Boolean {
        return runCatching {
            if (!activity.isLocalPage()) return@runCatching false
            // deleteRecursively returns false if anything could not be removed, even though part
            // of the tree may already be gone.
            resolveWebFile(name).deleteRecursively()
        }.getOrDefault(false)
    }

    @JavascriptInterface
    fun fsList(dir: String): String {
        return runCatching {
            if (!activity.isLocalPage()) return@runCatching "[]"
            // A blank directory means the web root itself, which resolveWebFile would refuse.
            val folder = if (dir.isBlank()) File(activity.filesDir, "web").apply { mkdirs() }
            else resolveWebFile(dir)
            // listFiles returns null when the path is not a directory, giving an empty array.
            val files = folder.listFiles() ?: emptyArray()
            JSONArray(files.map { JSONObject()
                .put("name", it.name).put("dir", it.isDirectory)
                .put("size", it.length()).put("modified", it.lastModified())
                .put("lastModified", it.lastModified()) }).toString()
        }.getOrDefault("[]")
    }

    /**
     * Android 12+ gets the default vibrator from VibratorManager. Older versions use the legacy
     * service, and the as? cast yields null if it is not a Vibrator, so callers just skip
     * vibration.
     */
    fun getVibrator(): Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    } else {
        @Suppress("DEPRECATION") activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun sendDialogResult(button: Int, bridge: BridgeHost, id: String) {
            bridge.activity.dispatchEvent(
                "fhta:dialog",
                JSONObject().put("id", id).put("button", button)
            )
        }

        @JvmStatic
        fun reportScheduleFailure(id: Int, bridge: WebBridge, error: String) {
            bridge.activity.dispatchEvent(
                "fhta:scheduled",
                JSONObject()
                    .put("id", id)
                    .put("ok", false)
                    .put("error", error)
            )
        }

        @JvmStatic
        fun reportNotificationResult(bridge: WebBridge, id: Int, ok: Boolean, error: String?) {
            bridge.activity.dispatchEvent(
                "fhta:notification",
                JSONObject().put("id", id).put("ok", ok).apply {
                    if (error != null) {
                        put("error", error)
                    }
                }
            )
        }

        @JvmStatic
        fun isSpecialPermission(name: String): Boolean = when (name.lowercase()) {
            "notifications", "android.permission.post_notifications" -> Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            "activity", "activity_recognition", "android.permission.activity_recognition", "steps" ->
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            else -> false
        }

        @JvmStatic
        fun permissionsFor(name: String): List<String> = when (name.lowercase()) {
            "location" -> listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            "camera" -> listOf(Manifest.permission.CAMERA)
            "audio", "microphone" -> listOf(Manifest.permission.RECORD_AUDIO)
            "storage" -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Storage write permission exists only below Android 10; the empty list makes
                // callers report false or "unavailable" there.
                listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                emptyList()
            }
            "media" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                listOf(Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            "photos" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                listOf(Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            "activity", "steps", "activity_recognition" ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    listOf(Manifest.permission.ACTIVITY_RECOGNITION)
                } else {
                    emptyList()
                }
            "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                listOf(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                emptyList()
            }
            else -> if (name.startsWith("android.permission.")) listOf(name) else emptyList()
        }
    }
}
