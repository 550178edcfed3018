/*
 * Handles the external camera app's return for one capture request.
 */
package app.bridge

import android.app.Activity
import android.content.Intent
import java.io.File

/**
 * The system camera app's result: a photo written to file is compressed off the UI thread and
 * sent as "camera"; a cancel, or an empty file, answers "cancelled".
 */
class PhotoResultCallback(val maxSize: Int, val quality: Int, val host: DeviceBridge, val file: File, val callbackId: String, val facing: String) : (Int, Intent?) -> Unit {
    override fun invoke(resultCode: Int, data: Intent?) {
        // A zero-length file counts as no photo even with RESULT_OK. Otherwise ImageTask
        // compresses the photo on a new thread.
        if (resultCode == Activity.RESULT_OK && file.length() > 0) {
            Thread(ImageTask(maxSize, quality, host, file, callbackId, facing)).start()
        } else {
            // The unused file is removed before the page hears "cancelled".
            file.delete()
            host.sendError("camera", callbackId, "cancelled")
        }
    }
}
