/*
 * Forwards each WebView download request to MainActivity.handleDownload with its URL, user agent,
 * content disposition and MIME type; the content length is dropped.
 */
package components

import android.webkit.DownloadListener
import com.garvora.shell.MainActivity

/** Hands WebView downloads to the activity's download chain. */
class DownloadHandler(val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        activity.handleDownload(url, userAgent, contentDisposition, mimetype)
    }
}
