/*
 * Exposes files of the shared cache folder to other apps by name. Every operation maps the URI's
 * last path segment to a file through fileFor, which refuses anything not lying directly in that
 * folder. A query reports name and size as a one-row cursor, and the MIME type comes from
 * MainActivity.mimeTypeFor. openFile opens the file in whatever mode the caller asks, which lets a
 * camera app write a capture file. Insert, delete and update change nothing.
 */
package com.garvora.shell

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import app.shell.util.getSharedCacheDir
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves the files in cache/shared as content://<package>.fhta.files/<name> (the URIs that
 * getFileShareUri builds): shared files for other apps to read, and capture files for a camera app
 * to write.
 */
class FilesProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns, 1)
        cursor.addRow(columns.map {
            when (it) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        })
        return cursor
    }

    override fun getType(uri: Uri): String = MainActivity.mimeTypeFor(fileFor(uri).name)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    // Only a plain file name directly under the root is served.
    private fun fileFor(uri: Uri): File {
        val root = getSharedCacheDir(context!!)
        val file = File(root, uri.lastPathSegment ?: throw FileNotFoundException(uri.toString()))
        // Comparing canonical paths catches names that climb out or go down: a segment decoding to
        // ../x resolves above the root, and sub/x resolves to root/sub, so both throw
        // FileNotFoundException.
        if (file.canonicalFile.parentFile != root.canonicalFile) throw FileNotFoundException(uri.toString())
        return file
    }
}
