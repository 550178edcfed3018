/*
 * Writes a page-supplied payload into a document Uri and reports the outcome through the bridge as
 * a "fileWritten" result or error, keyed by callbackId.
 */
package app.bridge

import android.net.Uri
import app.shell.util.decodeBase64
import org.json.JSONObject

/**
 * Writes the page's data into the document the user created (a data URL when isDataUrl, else
 * text as UTF-8), then answers "fileWritten". Runs on a worker thread.
 */
class FileWriter(val isDataUrl: Boolean, val data: String, val bridge: EventBridge, val uri: Uri, val callbackId: String) : Runnable {
    override fun run() {
        try {
            val bytes = if (isDataUrl) decodeBase64(data) else data.toByteArray(Charsets.UTF_8)
            (bridge.activity.contentResolver.openOutputStream(uri) ?: throw IllegalStateException("cannot open file")).use { it.write(bytes) }
            bridge.dispatchResult("fileWritten", callbackId, JSONObject().put("ok", true).put("uri", uri.toString()).put("bytes", bytes.size))
        } catch (error: Throwable) {
            // Catching Throwable sends every failure to the page, decode errors included. An error
            // with no message is reported by its class name.
            bridge.sendError("fileWritten", callbackId, error.message ?: error.javaClass.simpleName)
        }
    }
}
