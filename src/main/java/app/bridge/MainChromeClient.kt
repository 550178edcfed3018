/*
 * Connects the WebView's browser-level events to the hosting MainActivity. Page progress and
 * titles drive its progress bar, title and toolbar, and fullscreen video is attached to the
 * window's decor view. Script alert, confirm and prompt calls become modal dialogs. Page requests
 * for location, camera and microphone are trimmed to permissions that pass activity.hasPermission
 * and are only considered for origins accepted by isInternalUrl, then handed to activity-level
 * permission flows. File uploads build a GET_CONTENT chooser, sometimes with a camera capture, and
 * keep the pending callback and capture URI in the activity's fileCallback and cameraUri fields.
 */
package app.bridge

import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import app.shell.util.getFileShareUri
import app.shell.util.getSharedCacheDir
import com.garvora.shell.MainActivity
import java.io.File

/**
 * Holds no state of its own; customView, customViewCallback, fileCallback and cameraUri all live
 * on the activity, so every callback reads and writes the same fields.
 */
class MainChromeClient(val activity: MainActivity) : WebChromeClient() {

    override fun onProgressChanged(
        view: WebView,
        newProgress: Int
    ) {
        // When the progressBar key is absent the bar is driven by default; setting it to false
        // leaves the bar untouched.
        if (activity.config.json.optBoolean("progressBar", true))
        {
            activity.progress.progress = newProgress
            // The bar hides once loading reaches 100.
            if (newProgress >= 100) activity.progress.visibility = View.GONE
        }
    }

    override fun onShowCustomView(
        view: View,
        callback: CustomViewCallback
    ) {
        // Only one custom view is shown at a time; a second request is refused at once by
        // reporting it hidden, so the page is not left waiting on a view that never appears.
        if (activity.customView != null)
        {
            callback.onCustomViewHidden()
            return
        }
        // Both are stored before attaching so onHideCustomView can later remove this exact view
        // and notify this callback.
        activity.customView = view
        activity.customViewCallback = callback
        with(activity.window.decorView as ViewGroup) {
            addView(
                view,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
        view.setBackgroundColor(Color.BLACK)
        activity.setFullscreen(true)
    }

    override fun onHideCustomView() {
        // Returns early when nothing is shown, so a stray hide call neither removes a view nor
        // fires a callback a second time.
        val customView = activity.customView ?: return
        (activity.window.decorView as ViewGroup)
            .removeView(
                customView
            )
        activity.customView = null
        activity.customViewCallback?.onCustomViewHidden()
        activity.customViewCallback = null
        // Fullscreen goes back to the configured default, which is false when the key is missing,
        // rather than simply being switched off.
        activity.setFullscreen(activity.config.json.optBoolean("fullscreen", false))
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // Only windows opened from a user gesture get a popup; returning false tells WebView that
        // no window was created.
        if (!isUserGesture)
        {
            return false
        }
        // A failed WebView construction becomes a declined popup instead of an exception escaping
        // the callback.
        val popup = runCatching {
            WebView(
                activity
            )
        }.getOrNull()
        if (popup == null)
        {
            return false
        }
        // The popup gets its own clients and is not added to any layout here; it is only handed
        // back through the transport.
        popup.webViewClient = ShellWebViewClient(
            activity, 0
        )
        popup.webChromeClient = CloseWindowChromeClient()
        (resultMsg.obj as WebView.WebViewTransport).setWebView(
            popup
        )
        // Sending the message delivers the transport, now holding popup, back to WebView;
        // returning true confirms the new window exists.
        resultMsg.sendToTarget()
        return true
    }

    override fun onReceivedTitle(
        view: WebView,
        title: String?
    ) {
        // A null or blank title keeps the previous activity title, but the toolbar is still
        // refreshed with the raw title and the current back state.
        if (!title.isNullOrBlank())
        {
            activity.title = title
        }
        activity.chrome.updateToolbar(
            view.url, title, view.canGoBack()
        )
    }

    override fun onJsAlert(
        view: WebView,
        url: String?,
        message: String?,
        result: JsResult
    ): Boolean
    {
        // With the activity going away no dialog can be shown; cancelling unblocks the page's
        // script, and returning true stops WebView from showing its own dialog.
        if (activity.isFinishing || activity.isDestroyed)
        {
            result.cancel()
            return true
        }
        val dialog = AlertDialog.Builder(
            activity
        )
        dialog.setMessage(
            message
        )
        // Not cancelable, so back presses and outside taps cannot close the dialog without the
        // JsResult being answered.
        dialog.setCancelable(
            false
        )
        dialog.setPositiveButton(
            android.R.string.ok
        ) { _, _ ->
            result.confirm()
        }
        dialog.show()
        return true
    }

    override fun onJsConfirm(
        view: WebView,
        url: String?,
        message: String?,
        result: JsResult
    ): Boolean
    {
        if (activity.isFinishing || activity.isDestroyed)
        {
            result.cancel()
            return true
        }
        val dialog = AlertDialog.Builder(
            activity
        )
        dialog.setMessage(
            message
        )
        dialog.setCancelable(
            false
        )
        // OK answers confirm, which the page sees as true, and Cancel answers cancel, seen as
        // false.
        dialog.setPositiveButton(
            android.R.string.ok
        ) { _, _ ->
            result.confirm()
        }
        dialog.setNegativeButton(
            android.R.string.cancel
        ) { _, _ ->
            result.cancel()
        }
        dialog.show()
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult
    ): Boolean
    {
        if (activity.isFinishing || activity.isDestroyed)
        {
            result.cancel()
            return true
        }
        // The field starts with defaultValue; a null default leaves it empty.
        val input = EditText(
            activity
        )
        input.setText(
            defaultValue
        )
        val dialog = AlertDialog.Builder(
            activity
        )
        dialog.setMessage(
            message
        ).setView(
            input
        )
        dialog.setCancelable(
            false
        )
        // The text is read when OK is pressed, so it holds the user's edits rather than
        // defaultValue.
        dialog.setPositiveButton(
            android.R.string.ok
        ) { _, _ ->
            result.confirm(
                input.text.toString()
            )
        }
        dialog.setNegativeButton(
            android.R.string.cancel
        ) { _, _ ->
            result.cancel()
        }
        dialog.show()
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        // Keeps only the location permissions for which hasPermission returns true. Example: if
        // only coarse passes, the array passed on holds just ACCESS_COARSE_LOCATION.
        val grantedPermissions = ArrayList<String>()
        val locationPermissions = arrayOf(
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
        )
        locationPermissions.forEach {
            if (activity.hasPermission(
                    it
                ))
            {
                grantedPermissions.add(
                    it
                )
            }
        }
        // Both conditions are needed; an origin failing isInternalUrl, or an empty list, falls
        // through to the denial below.
        if (grantedPermissions.isNotEmpty() && activity.isInternalUrl(
                origin
            ))
        {
            activity.requestPermissions(
                grantedPermissions.toTypedArray(),
                true,
                PermissionCallbackTask(
                    callback,
                    origin, 1
                )
            )
            return
        }
        // Denies with retain false, so the decision is not remembered and the page may ask again.
        callback.invoke(
            origin, false, false
        )
    }

    override fun onPermissionRequest(
        request: PermissionRequest
    ) {
        // Origins failing isInternalUrl are denied outright; a null origin is passed to
        // isInternalUrl as null. Denials and grants are posted through runOnUiThread.
        if (!activity.isInternalUrl(
                request.origin?.toString()
            ))
        {
            activity.runOnUiThread {
                request.deny()
            }
            return
        }
        val grantedPermissions = ArrayList<String>()
        val grantedResources = ArrayList<String>()
        // Each resource maps to one permission: VIDEO_CAPTURE needs CAMERA, AUDIO_CAPTURE needs
        // RECORD_AUDIO, and PROTECTED_MEDIA_ID needs none, so it is kept whenever asked. Unknown
        // resources are dropped. Example: video plus audio where only RECORD_AUDIO passes gives
        // permissions [RECORD_AUDIO] and resources [AUDIO_CAPTURE].
        for (perm in request.resources) {
            when (perm) {
                "android.webkit.resource.VIDEO_CAPTURE" -> {
                    if (activity.hasPermission(
                            "android.permission.CAMERA"
                        ))
                    {
                        grantedPermissions.add(
                            "android.permission.CAMERA"
                        )
                        grantedResources.add(
                            perm
                        )
                    }
                }
                "android.webkit.resource.AUDIO_CAPTURE" -> {
                    if (activity.hasPermission(
                            "android.permission.RECORD_AUDIO"
                        ))
                    {
                        grantedPermissions.add(
                            "android.permission.RECORD_AUDIO"
                        )
                        grantedResources.add(
                            perm
                        )
                    }
                }
                "android.webkit.resource.PROTECTED_MEDIA_ID" ->
                    grantedResources.add(
                        perm
                    )
            }
        }
        // Denies only when nothing survived; a partial set goes on to CameraResultRunnable with
        // both the permission list and the resource list.
        if (grantedResources.isEmpty())
        {
            activity.runOnUiThread {
                request.deny()
            }
            return
        }
        activity.runOnUiThread(
            CameraResultRunnable(
                activity, grantedPermissions, request, grantedResources
            )
        )
    }

    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        // An earlier callback still pending is answered with null, which WebView treats as a
        // cancel, before being replaced, so it is not left without a reply.
        activity.fileCallback?.onReceiveValue(
            null
        )
        activity.fileCallback = callback
        val acceptTypes = params.acceptTypes.filter { !it.isBlank() }
        val expandedTypes = acceptTypes.flatMap { it.split(',') }
        val trimmedTypes = expandedTypes.map { it.trim() }
        // File extensions such as ".pdf" are turned into MIME types
        val mimeTypes = trimmedTypes.map { type ->
            if (type.startsWith("."))
            {
                val ext =
                    type.substring(
                        1.coerceAtMost(
                            type.length
                        )
                    )
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    ext
                ) ?: "*/*"
            }
            else {
                type
            }
        }
        val isAnyType = mimeTypes.isEmpty()
        val wantsImage = if (!isAnyType) mimeTypes.any { m ->
            m.startsWith("image/") || m == "*/*"
        } else true
        val wantsVideo = mimeTypes.any { m ->
            m.startsWith("video/")
        }
        val intent = Intent(
            "android.intent.action.GET_CONTENT"
        ).addCategory(
            "android.intent.category.OPENABLE"
        )
        intent.type = if (mimeTypes.size == 1)
        {
            mimeTypes[0]
        }
        else {
            "*/*"
        }
        if (mimeTypes.size > 1)
        {
            intent.putExtra(
                "android.intent.extra.MIME_TYPES", mimeTypes.toTypedArray()
            )
        }
        if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        {
            intent.putExtra(
                "android.intent.extra.ALLOW_MULTIPLE", true
            )
        }
        val intents = ArrayList<Intent>()
        // Cleared on every call so a URI from an earlier chooser is not carried over; it is set
        // again only once a camera intent is actually added.
        activity.cameraUri = null
        // Offer a camera capture next to the picker when images or videos are accepted
        if (activity.hasPermission(
                "android.permission.CAMERA"
            ) && (wantsImage || wantsVideo))
        {
            // Video capture is picked only when video is accepted and images are not; image-only
            // or mixed sets capture a jpg.
            val ext = if (wantsVideo && !wantsImage)
            {
                "mp4"
            }
            else {
                "jpg"
            }
            val captureDir = getSharedCacheDir(
                activity
            )
            // The millisecond timestamp gives each capture its own file name in the shared cache
            // directory.
            val captureFile = File(
                captureDir,
                "capture_" + System.currentTimeMillis() + "." + ext
            )
            val uri = getFileShareUri(
                activity, captureFile
            )
            val captureAction =
                if (ext == "mp4") "android.media.action.VIDEO_CAPTURE" else "android.media.action.IMAGE_CAPTURE"
            val captureIntent = Intent(
                captureAction
            ).putExtra(
                "output", uri
            ).addFlags(
                3
            )
            captureIntent.clipData = ClipData.newRawUri(
                "", uri
            )
            // The capture option is added, and cameraUri set, only when some app resolves the
            // capture action.
            if (captureIntent.resolveActivity(
                    activity.packageManager
                ) != null)
            {
                intents.add(
                    captureIntent
                )
                activity.cameraUri = uri
            }
        }
        // Camera intents go in as EXTRA_INITIAL_INTENTS so they appear beside the document pickers
        // in the same chooser.
        val chooser = Intent.createChooser(
            intent, "Choose file"
        )
        if (intents.isNotEmpty())
        {
            chooser.putExtra(
                "android.intent.extra.INITIAL_INTENTS", intents.toTypedArray()
            )
        }
        // Opening the chooser is wrapped in a task so it can run either right away or from the
        // permission callback below.
        val proceed = ShareIntentTask(
            activity, params, intents, chooser, 0
        )
        // Without the runtime CAMERA grant, the chooser opens from the
        // permission callback instead of directly.
        if (activity.cameraUri != null && activity.checkSelfPermission(
                "android.permission.CAMERA"
            ) != PackageManager.PERMISSION_GRANTED)
        {
            activity.requestPermissions(
                arrayOf(
                    "android.permission.CAMERA"
                ),
                false,
                MultiStepCallback(
                    chooser, intents, activity, proceed, 1
                )
            )
            // Returns true in both branches, telling WebView the chooser is handled and the stored
            // fileCallback will be answered later.
            return true
        }
        proceed.invoke()
        return true
    }

    override fun onConsoleMessage(
        consoleMessage: ConsoleMessage
    ): Boolean {
        // Returning true marks the message handled, so WebView does not log it again.
        Log.println(
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) Log.ERROR else Log.DEBUG, "FHTA-Web", "${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
        )
        return true
    }
}
