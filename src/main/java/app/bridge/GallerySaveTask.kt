/*
 * Decodes an image payload and stores it in the shared Pictures collection, picking MediaStore or
 * a plain file by API level. It then reports the final name and location as a "gallery" result.
 * Any failure on either path becomes a "gallery" error instead.
 */
package app.bridge

import android.content.ContentValues
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.shell.util.decodeBase64
import app.shell.util.sanitizeFileName
import java.io.File
import org.json.JSONObject

/**
 * Saves a picture (a data URL, or bare Base64 taken as JPEG) to the gallery under name, then
 * answers "gallery" with where it went. From API 29 through MediaStore into Pictures; below that
 * as a file in the public Pictures folder, handed to the media scanner. Runs on a worker thread.
 */
class GallerySaveTask(val data: String, val name: String, val bridge: DeviceBridge, val callbackId: String, val kind: Int) : Runnable {
    override fun run() {
        try {
            // The MIME type is the text between "data:" and the first ';' or ','. For example,
            // "data:image/png;base64,..." gives "image/png", while "data:,..." gives a blank type
            // that falls back to image/jpeg.
            val mime = if (data.startsWith("data:")) data.substring(5).substringBefore(',').substringBefore(';').ifBlank { "image/jpeg" } else "image/jpeg"
            val bytes = decodeBase64(data)
            // A blank name becomes "image_" plus the current epoch milliseconds, and
            // sanitizeFileName is given the MIME type as well.
            val fileName = sanitizeFileName(name.ifBlank { "image_" + System.currentTimeMillis() }, mime)
            // On API 29 and later, the row is inserted with RELATIVE_PATH so the system places it
            // under Pictures, and the returned content Uri is reported as the location.
            val location = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                val resolver = bridge.activity.contentResolver
                // insert returns null when the provider refuses the row, and that is turned into
                // an error the catch reports.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IllegalStateException("cannot create file")
                (resolver.openOutputStream(uri) ?: throw IllegalStateException("cannot open file")).use { it.write(bytes) }
                uri.toString()
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                // The result of mkdirs is ignored. If the folder cannot be made, writeBytes throws
                // and the catch reports the failure.
                dir.mkdirs()
                val file = File(dir, fileName)
                file.writeBytes(bytes)
                // The scan makes the file visible to gallery apps. Its callback is null, so the
                // result below is sent without waiting for the scan to finish.
                MediaScannerConnection.scanFile(bridge.activity, arrayOf(file.path), arrayOf(mime), null)
                file.path
            }
            bridge.dispatchResult("gallery", callbackId, JSONObject().put("ok", true).put("name", fileName).put("uri", location))
        } catch (error: Throwable) {
            bridge.sendError("gallery", callbackId, error.message ?: error.javaClass.simpleName)
        }
    }
}
