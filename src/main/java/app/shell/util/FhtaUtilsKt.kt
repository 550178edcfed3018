/*
 * Helpers for a WebView-based app shell that save downloads, clean untrusted text, sample and
 * decode barcodes with ZXing, run alarms and notifications, reach WebView internals by reflection,
 * and load the shell configuration. Downloads go to public Downloads first and drop to app storage
 * on any failure. Alarms are JSON strings in the "fhta_alarms" preferences, keyed by id.
 * scheduleAlarm arms a broadcast to NotifyReceiver, fireAlarm posts the notification and re-arms
 * or deletes the entry, and rescheduleAlarms replays the whole store. loadConfig tries the
 * encrypted asset, then the plain JSON asset, then an empty config.
 */
@file:JvmName("ShellUtilsKt")

package app.shell.util

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import android.webkit.WebView
import androidx.webkit.internal.ConditionallySupportedFeature
import androidx.webkit.internal.WebViewFeatureInternal
import app.bridge.ContentMapper
import app.bridge.FileNameUtils.getMimeType
import app.review.ReviewInfo
import app.review.ReviewTask
import appconfig.ShellConfig
import com.garvora.shell.MainActivity
import com.garvora.shell.NotifyReceiver
import com.google.android.play.core.review.ReviewException
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.io.StringWriter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.security.MessageDigest
import java.util.Collections
import java.util.HashSet
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil
import kotlin.math.sqrt
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns a label for where the bytes ended up, not a usable path; an exception from the fallback
 * write propagates.
 */
fun saveFileWithFallback(ctx: Context, fileName: String, mime: String, bytes: ByteArray): String {
    val safe = sanitizeFileName(fileName, mime)
    val dlMime = getMimeType(safe, mime, ContentMapper(0))
    try {
        saveToDownloads(ctx, safe, dlMime, bytes)
        return "Downloads/$safe"
    } catch (e: Exception) {
        // Fall back to the app's own storage below.
    }
    // getExternalFilesDir returns null when external storage is unavailable, so internal
    // files/downloads is the last resort.
    val fallbackDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(ctx.filesDir, "downloads")
    fallbackDir.mkdirs()
    File(fallbackDir, safe).writeBytes(bytes)
    return "App files/Download/$safe"
}

fun saveToDownloads(ctx: Context, name: String, mime: String, bytes: ByteArray) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From API 29 the file is created through MediaStore with IS_PENDING set to 1, which hides
        // it from other apps until the bytes are written and the flag is cleared below.
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            val safeMime = if (mime.isBlank()) "application/octet-stream" else mime
            put(MediaStore.Downloads.MIME_TYPE, safeMime)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: throw IllegalStateException("cannot create file")
        // Any I/O failure here or in the pre-29 branch propagates, which is what sends
        // saveFileWithFallback to its fallback.
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        cv.clear(); cv.put(MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(uri, cv, null, null)
    } else {
        // Before API 29 the file is written straight into the public Downloads folder, replacing
        // an existing file of the same name.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        val f = File(dir, name)
        f.writeBytes(bytes)
        // Have the media scanner index the new file.
        MediaScannerConnection.scanFile(
            ctx,
            arrayOf(f.absolutePath),
            arrayOf(mime),
            null,
        )
    }
}

/**
 * Builds a single-level file name whose extension agrees with the MIME type, capped at 120
 * characters.
 */
fun sanitizeFileName(fileName: String, mime: String): String {
    // File.name keeps only the last path segment, so "a/b/../c.txt" becomes "c.txt" and no
    // directory part survives.
    val leafName = File(fileName).name
    // Path separators, characters Windows forbids and control characters each become "_".
    var base = Regex("""[\\/:*?"<>|\u0000-\u001F]""").replace(leafName, "_").trim()
    if (base.isBlank()) {
        base = "download"
    }
    // MIME parameters are dropped first, so "text/html; charset=utf-8" looks up "text/html".
    val ext = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mime.substringBefore(';').trim())
    // For generic types the existing extension is kept, because nothing better is known.
    val genericMime = mime.isBlank() || mime.startsWith("application/octet-stream") || mime.startsWith("binary/")
    val withExt = when {
        // A name without a dot gains the extension, e.g. "report" with application/pdf gives
        // "report.pdf".
        ext != null && '.' !in base -> "$base.$ext"
        // The extension is replaced on a top-level type mismatch: "photo.bin" with image/png maps
        // "bin" to an application type, not image, giving "photo.png".
        ext != null && !genericMime -> {
            val current = base.substringAfterLast('.', base).lowercase()
            val currentType = android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(current)
            val sameTopLevel = currentType != null &&
                currentType.substringBefore('/') == mime.substringBefore('/')
            val generic = current in setOf(
                "bin", "dat", "tmp", "htm", "html", "txt",
            )
            // A listed generic extension is also replaced inside the same top-level type:
            // "notes.txt" with text/html gives "notes.html", while "a.jpeg" with image/png stays
            // as it is.
            if (!sameTopLevel || (currentType != mime.substringBefore(';').trim() && generic)) {
                "${base.substringBeforeLast('.')}.$ext"
            } else {
                base
            }
        }
        else -> base
    }
    // The cut keeps the first 120 characters, so a very long base can lose its extension.
    return withExt.take(120)
}

/**
 * Each run of control characters or DEL becomes one space, then repeated spaces are merged and the
 * ends trimmed.
 */
fun sanitizeDisplayText(text: String): String {
    val withoutControls = Regex("""[\u0000-\u001F\u007F]+""").replace(text, " ")
    val collapsed = Regex(" {2,}").replace(withoutControls, " ").trim()
    // Text that still holds '<' or '>' is rejected as a whole and yields an empty string, not a
    // partially cleaned one.
    if ('<' !in collapsed && '>' !in collapsed) {
        return collapsed.take(500)
    }
    return ""
}

/**
 * Returns null when no handler is given; type.cast checks that the proxy implements type.
 */
fun newProxyOf(type: Class<*>, handler: InvocationHandler?): Any? =
    // The proxy lives in the app's own class loader.
    if (handler != null) type.cast(Proxy.newProxyInstance(MainActivity::class.java.classLoader, arrayOf(type), handler)) else null

/**
 * Computes C(n, k) by multiplying n down to max(k, n-k)+1 and dividing by 1..min(k, n-k) along the
 * way. Each division is exact because t consecutive integers divide by t!. C(5,2): 5/1=5,
 * 5*4/2=10, stop at 3.
 */
fun binomialCoefficient(n: Int, k: Int): Int {
    var factor = n
    var maxDenom = k
    var minDenom = n - k
    if (minDenom > maxDenom) {
        minDenom = k
        maxDenom = n - k
    }
    var result = 1
    var i = 1
    // Interleaving the divisions keeps the intermediate value near the running binomial instead of
    // the full product, though large n can still overflow Int.
    while (factor > maxDenom) {
        result *= factor
        if (i <= minDenom) {
            result /= i
            i++
        }
        factor--
    }
    // Divisors that were not used while the factors ran out are applied here.
    while (i <= minDenom) {
        result /= i
        i++
    }
    return result
}

/**
 * Gives the rank of a width pattern among all patterns with the same element count and total
 * width. For each element except the last, and each smaller width j it could have had, it adds how
 * many ways the rest could fill the remaining width.
 */
fun countPaths(pattern: IntArray, maxDepth: Int, extended: Boolean): Int {
    var remaining = sumArray(pattern)
    val len = pattern.size
    var total = 0
    // A bit stays set only for earlier elements of width 1, whose inner loop never ran to clear
    // it; the current element's bit is cleared after its j=1 step.
    var mask = 0
    for (i in 0..<len - 1) {
        val bit = 1 shl i
        mask = mask or bit
        var j = 1
        while (j < pattern[i]) {
            val restWidth = remaining - j
            val restCount = len - i

            // C(restWidth-1, restCount-2) counts the ways to split restWidth into restCount-1
            // positive widths.
            var subValue = binomialCoefficient(restWidth - 1, restCount - 2)
            // In extended mode, while no element so far has width 1, splits where every remaining
            // element is at least 2 wide are excluded.
            if (extended && mask == 0 && restWidth - (restCount - 1) >= restCount - 1) {
                subValue -= binomialCoefficient(restWidth - restCount, restCount - 2)
            }
            // With two or more elements left, splits where one element is wider than maxDepth are
            // counted for each width k above maxDepth. The count is multiplied by the number of
            // elements that could take that width.
            if (restCount - 1 > 1) {
                var lessValue = 0
                var k = restWidth - (restCount - 2)
                while (k > maxDepth) {
                    lessValue += binomialCoefficient(restWidth - k - 1, restCount - 3)
                    k--
                }
                subValue -= lessValue * (len - 1 - i)
            } else if (restWidth > maxDepth) {
                subValue--
            }
            total += subValue
            j++
            mask = mask and bit.inv()
        }
        // After the inner loop j equals the element's width, so remaining drops by what that
        // element used.
        remaining -= j
    }
    return total
}

/**
 * Under ignoreCase, characters match when their uppercase forms match or when those forms
 * lowercase to the same character, which covers letters whose uppercase mappings differ.
 */
fun charsEqual(c1: Char, c2: Char, ignoreCase: Boolean): Boolean {
    if (c1 == c2) {
        return true
    }
    if (!ignoreCase) {
        return false
    }

    val upper1 = c1.uppercaseChar()
    val upper2 = c2.uppercaseChar()
    return upper1 == upper2 ||
        upper1.lowercaseChar() == upper2.lowercaseChar()
}

fun sumArray(array: IntArray): Int {
    var sum = 0
    for (value in array) {
        sum += value
    }
    return sum
}

/**
 * Rounds halves away from zero, since toInt truncates toward zero: 2.5 gives 3, -2.5 gives -3,
 * -2.4 gives -2.
 */
fun roundHalfUp(value: Float) = (value + if (value < 0f) -0.5f else 0.5f).toInt()

/**
 * Reads a width by height module grid out of image. Each module's center (x+0.5, y+0.5) is
 * projected through the transform, and a module is set when the pixel under its projected point is
 * set. Throws NotFoundException for empty sizes or points that land off the image.
 */
fun sampleGrid(image: BitMatrix, width: Int, height: Int, transform: PerspectiveCoefficients): BitMatrix {
    if (width <= 0 || height <= 0) {
        throw NotFoundException.getNotFoundInstance()
    }
    val bits = BitMatrix(width, height)
    val points = FloatArray(2 * width)
    for (y in 0..<height) {
        val sampleY = y + 0.5f
        var x = 0
        while (x < points.size) {
            // Even slots hold x and odd slots hold y, so slot x/2 is module column x/2.
            points[x] = (x / 2) + 0.5f
            points[x + 1] = sampleY
            x += 2
        }

        // Map the row's sample points through the perspective transform
        val a11 = transform.a11
        val a12 = transform.a12
        val a13 = transform.a13
        val a21 = transform.a21
        val a22 = transform.a22
        val a23 = transform.a23
        val a31 = transform.a31
        val a32 = transform.a32
        val a33 = transform.a33
        var i = 0
        while (i < points.size - 1) {
            val px = points[i]
            val py = points[i + 1]
            // Projective mapping: both coordinates share this divisor, which is 1 for a purely
            // affine transform.
            val denominator = a13 * px + a23 * py + a33
            points[i] = (a11 * px + a21 * py + a31) / denominator
            points[i + 1] = (a12 * px + a22 * py + a32) / denominator
            i += 2
        }

        // Quick check to see if points transformed to something inside the image;
        // sufficient to check the endpoints
        checkAndNudgePoints(image, points)
        // Only the row's end runs are checked and nudged, so an inner point can still fall outside
        // and raise this exception.
        try {
            for (x in points.indices step 2) {
                if (image.get(points[x].toInt(), points[x + 1].toInt())) {
                    // Black(-ish) pixel
                    bits.set(x / 2, y)
                }
            }
        } catch (aioobe: ArrayIndexOutOfBoundsException) {
            // Endpoints may be in bounds while inner points are not; report that as not found.
            throw NotFoundException.getNotFoundInstance()
        }
    }
    return bits
}

/**
 * Clamps points that are at most one pixel outside the image onto its edge, and throws for
 * anything further out.
 */
private fun checkAndNudgePoints(
    image: BitMatrix,
    points: FloatArray,
) {
    val width = image.width
    val height = image.height
    // Check and nudge points from start until we see some that are OK:
    var nudged = true
    // Works forward from the first point and stops at the first point that needed no change. The
    // second pass does the same from the last point backward.
    run {
        var offset = 0
        while (offset < points.size && nudged) {
            val x = points[offset].toInt()
            val y = points[offset + 1].toInt()
            // toInt truncates toward zero, so -0.5 already reads as 0 and only values down to
            // -1.999 read as -1. With width 100, 100 becomes 99 and 101 throws.
            if (x < -1 || x > width || y < -1 || y > height) {
                throw NotFoundException.getNotFoundInstance()
            }
            nudged = false
            if (x == -1) {
                points[offset] = 0.0f
                nudged = true
            } else if (x == width) {
                points[offset] = (width - 1).toFloat()
                nudged = true
            }
            if (y == -1) {
                points[offset + 1] = 0.0f
                nudged = true
            } else if (y == height) {
                points[offset + 1] = (height - 1).toFloat()
                nudged = true
            }
            offset += 2
        }
    }
    // Check and nudge points from end:
    nudged = true
    var offset = points.size - 2
    while (offset >= 0 && nudged) {
        val x = points[offset].toInt()
        val y = points[offset + 1].toInt()
        if (x < -1 || x > width || y < -1 || y > height) {
            throw NotFoundException.getNotFoundInstance()
        }
        nudged = false
        if (x == -1) {
            points[offset] = 0.0f
            nudged = true
        } else if (x == width) {
            points[offset] = (width - 1).toFloat()
            nudged = true
        }
        if (y == -1) {
            points[offset + 1] = 0.0f
            nudged = true
        } else if (y == height) {
            points[offset + 1] = (height - 1).toFloat()
            nudged = true
        }
        offset -= 2
    }
}

/**
 * Decodes one luminance frame, cropping to the area behind the on-screen viewfinder. A failed
 * attempt can be retried on a 90-degree turned copy. The reader is reset after every call, and
 * null means neither attempt found a code.
 */
fun decodeFrame(
    reader: MultiFormatReader,
    data: ByteArray,
    width: Int,
    height: Int,
    rowStride: Int,
    viewWidth: Int,
    viewHeight: Int,
    tryRotated: Boolean,
): Result? {
    // Crop rectangle in frame coordinates: left, top, width, height
    val crop: IntArray
    if (viewWidth > 0 && viewHeight > 0 && width > 0 && height > 0) {
        // The frame is rotated relative to the view when their orientations differ
        val rotated = (width > height) != (viewWidth > viewHeight)
        val frameWidth = (if (rotated) height else width).toFloat()
        val frameHeight = (if (rotated) width else height).toFloat()
        val viewW = viewWidth.toFloat()
        val viewH = viewHeight.toFloat()
        // The larger ratio means the preview fills the view and is cropped. In the example,
        // max(2.25, 3) = 3.
        val scale = maxOf(viewW / frameWidth, viewH / frameHeight)
        // Viewfinder square and its margin, in view coordinates
        val box = minOf(viewWidth, viewHeight) * 0.68f
        val margin = 0.08f * box
        val boxLeft = (viewW - box) / 2.0f
        // Dividing by 2.4 instead of 2 places the box above center: (1920-734.4)/2.4 = 494.
        val boxTop = (viewH - box) / 2.4f
        val halfViewW = viewW / 2.0f
        val halfFrameW = frameWidth / 2.0f
        val x0 = (boxLeft - margin - halfViewW) / scale + halfFrameW
        val x1 = (boxLeft + box + margin - halfViewW) / scale + halfFrameW
        val halfViewH = viewH / 2.0f
        val halfFrameH = frameHeight / 2.0f
        val y0 = (boxTop - margin - halfViewH) / scale + halfFrameH
        val y1 = (boxTop + box + margin - halfViewH) / scale + halfFrameH
        // Mirroring each bound about the frame center widens the range so it is centered and still
        // holds the box. In the example x is 98.0..382.0 and y is 145.1..494.9.
        val minX = minOf(x0, frameWidth - x1)
        val maxX = maxOf(x1, frameWidth - x0)
        val minY = minOf(y0, frameHeight - y1)
        val maxY = maxOf(y1, frameHeight - y0)
        // When rotated, view y runs along frame x, so the axes swap. The example crop becomes left
        // 145, top 98, width 350, height 284 in the 640x480 frame.
        val cropLeft = if (rotated) minY else minX
        val cropRight = if (rotated) maxY else maxX
        val cropTop = if (!rotated) minY else minX
        val cropBottom = if (!rotated) maxY else maxX
        // Right and bottom are rounded up and kept at least one past left and top, so the crop is
        // never empty.
        val left = coerceInInt(cropLeft.toInt(), 0, width - 1)
        val top = coerceInInt(cropTop.toInt(), 0, height - 1)
        val right = coerceInInt(ceil(cropRight).toInt(), left + 1, width)
        val bottom = coerceInInt(ceil(cropBottom).toInt(), top + 1, height)
        crop = intArrayOf(left, top, right - left, bottom - top)
    } else {
        crop = intArrayOf(0, 0, width, height)
    }
    val left = crop[0]
    val top = crop[1]
    val cropWidth = crop[2]
    val cropHeight = crop[3]
    var result: Result? = null
    try {
        try {
            // rowStride serves as the data width, so padded rows are addressed correctly.
            val bitmap = BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(data, rowStride, height, left, top, cropWidth, cropHeight, false)))
            result = reader.decodeWithState(bitmap)
            return result
        } catch (e: Exception) {
        }
        if (tryRotated) {
            try {
                // Rotate the cropped region by 90 degrees and try again
                val rotatedData = ByteArray(cropWidth * cropHeight)
                for (y in 0..<cropHeight) {
                    for (x in 0..<cropWidth) {
                        // Source pixel (x, y) goes to row x, column cropHeight-1-y, a clockwise
                        // turn, giving an image cropHeight wide and cropWidth tall.
                        rotatedData[cropHeight - 1 - y + x * cropHeight] = data[(top + y) * rowStride + left + x]
                    }
                }
                val bitmap = BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(rotatedData, cropHeight, cropWidth, 0, 0, cropHeight, cropWidth, false)))
                result = reader.decodeWithState(bitmap)
            } catch (e: Exception) {
            }
        }
        return result
    } finally {
        // Runs on both success and failure, so state from this frame does not carry into the next
        // decodeWithState call.
        reader.reset()
    }
}

fun distanceInt(
    aX: Int,
    aY: Int,
    bX: Int,
    bY: Int,
): Float {
    // Differences are squared in Double, so large Int gaps do not overflow.
    val xDiff = (aX - bX).toDouble()
    val yDiff = (aY - bY).toDouble()
    return sqrt(xDiff * xDiff + yDiff * yDiff).toFloat()
}

fun distanceFloat(
    aX: Float,
    aY: Float,
    bX: Float,
    bY: Float,
): Float {
    val xDiff = (aX - bX).toDouble()
    val yDiff = (aY - bY).toDouble()
    return sqrt(xDiff * xDiff + yDiff * yDiff).toFloat()
}

/**
 * An empty range with fromIndex equal to toIndex passes. Out-of-range ends raise
 * IndexOutOfBoundsException, and reversed ends raise IllegalArgumentException.
 */
fun checkRangeBounds(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
    }
}

/**
 * Guards last-1 from wrapping when last is Int.MIN_VALUE, which returns an empty range.
 */
fun until(first: Int, last: Int): IntRange {
    if (last <= Int.MIN_VALUE) {
        return IntRange.EMPTY
    }
    return IntRange(first, last - 1)
}

/**
 * The upper bound is always 1, so only the lower bound is passed in.
 */
fun coerceInFloat(value: Float, minimumValue: Float): Float {
    if (minimumValue > 1f) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum 1.0 is less than minimum $minimumValue.")
    }
    if (value < minimumValue) {
        return minimumValue
    }
    if (value > 1f) {
        return 1f
    }
    return value
}

fun coerceInInt(
    value: Int,
    minimumValue: Int,
    maximumValue: Int,
): Int {
    if (minimumValue > maximumValue) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    }
    if (value < minimumValue) {
        return minimumValue
    }
    if (value > maximumValue) {
        return maximumValue
    }
    return value
}

fun coerceInLong(
    value: Long,
    minimumValue: Long,
    maximumValue: Long,
): Long {
    if (minimumValue > maximumValue) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    }
    if (value < minimumValue) {
        return minimumValue
    }
    if (value > maximumValue) {
        return maximumValue
    }
    return value
}

/**
 * Accepts plain Base64 or a data URL, and rejects input that would decode to more than 48 MiB
 * before decoding it.
 */
fun decodeBase64(data: String): ByteArray {
    var base64 = data
    // For a data URL only the text after the first comma is decoded; without a comma the whole
    // string is kept.
    if (base64.startsWith("data:")) {
        base64 = base64.substringAfter(',', base64)
    }
    // Every 4 Base64 characters yield 3 bytes, so 64 MiB of text estimates to 48 MiB. Line breaks
    // count toward the estimate too.
    val estimated = (base64.length / 4) * 3
    if (estimated > 48 * 1024 * 1024) {
        throw IllegalArgumentException("File too large (max 48 MB)")
    }

    // Malformed Base64 makes Base64.decode throw IllegalArgumentException, and running out of
    // memory is mapped to the same exception type.
    return try {
        Base64.decode(base64, Base64.DEFAULT)
    } catch (oom: OutOfMemoryError) {
        throw IllegalArgumentException("Not enough memory for this file")
    }
}

/**
 * The returned list is immutable and may hold null.
 */
fun wrapSingletonList(o: Any?): List<Any?> = Collections.singletonList(o)

fun createFailure(exception: Throwable): kotlin.Result<Nothing> = kotlin.Result.failure(exception)

/**
 * Closes closeable. When it is closing because of throwable, a failure in close is attached to
 * that throwable as suppressed instead of replacing it.
 */
fun closeSuppressed(closeable: Closeable?, throwable: Throwable?) {
    if (closeable != null) {
        when (throwable) {
            null -> closeable.close()
            else ->
                try {
                    closeable.close()
                } catch (closeException: Throwable) {
                    // A closing failure that is the same object as throwable is not attached to
                    // itself.
                    if (throwable !== closeException) {
                        val sdkVersion = Build.VERSION.SDK_INT

                        // Below API 19 the call goes through AddSuppressedMethod.method, and only
                        // when that is non-null.
                        if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                            AddSuppressedMethod.method?.invoke(throwable, closeException)
                        } else {
                            throwable.addSuppressed(closeException)
                        }
                    }
                }
        }
    }
}

/**
 * Primitive classes map to their wrapper class and void maps to Void; other classes are returned
 * as they are.
 */
fun KClass<*>.toBoxedClass(): Class<*> {
    val java = this.java
    return if (java.isPrimitive) {
        when (java.name) {
            "boolean" -> Boolean::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "void" -> Void::class.java
            else -> java
        }
    } else {
        java
    }
}

/**
 * The task is completed under its lock before any dispatch, and checkNotCompleted runs first, so a
 * task cannot be completed twice. Dispatch happens after the lock is released.
 */
fun createTaskWithError(error: ReviewException): ReviewTask {
    val task = ReviewTask()
    synchronized(task.lock) {
        task.checkNotCompleted()
        task.completed = true
        task.error = error
    }
    task.dispatcher.dispatch(task)
    return task
}

fun createTaskWithResult(result: ReviewInfo?): ReviewTask {
    val task = ReviewTask()
    synchronized(task.lock) {
        task.checkNotCompleted()
        task.completed = true
        task.result = result
    }
    task.dispatcher.dispatch(task)
    return task
}

/**
 * Arms the alarm and reports how: "exact", "inexact" or "failed".
 */
fun scheduleAlarm(ctx: Context, alarm: JSONObject): String {
    val id = alarm.getInt("id")
    // The alarm id is the request code, so each id owns one broadcast. FLAG_UPDATE_CURRENT
    // replaces an earlier one's extras.
    val pi = PendingIntent.getBroadcast(
        ctx, id,
        Intent(ctx, NotifyReceiver::class.java).putExtra("id", id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val at = alarm.getLong("at")
    // An exact alarm is used only when the entry asks for one and, from API 31, the app may
    // schedule exact alarms. If setting it throws, the alarm falls back to inexact.
    if (alarm.optBoolean("exact") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms())) return try {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); "exact"
    } catch (e: Exception) {
        try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            "inexact"
        } catch (_: Throwable) {
            "failed"
        }
    }
    // Non-exact entries are armed with setAndAllowWhileIdle, which still fires during doze.
    return try {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); "inexact"
    } catch (e: Exception) {
        try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            "inexact"
        } catch (_: Throwable) {
            "failed"
        }
    }
}

/**
 * Deletes the stored entry, cancels the armed broadcast and removes any notification with the same
 * id.
 */
fun cancelAlarm(ctx: Context, id: Int) {
    ctx.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE).edit().remove(id.toString()).apply()
    // Intent matching ignores extras, so this intent finds the one scheduleAlarm armed.
    // FLAG_NO_CREATE returns null when none exists.
    val pi = PendingIntent.getBroadcast(
        ctx, id, Intent(ctx, NotifyReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
    )
    if (pi != null) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi)
        pi.cancel()
    }
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
}

/**
 * Does nothing when no entry is stored for id.
 */
fun fireAlarm(ctx: Context, id: Int) {
    val stored = ctx.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE).getString(id.toString(), null)
        ?: return
    val alarm = JSONObject(stored)
    // From API 33 the notification is posted only with POST_NOTIFICATIONS granted, but the repeat
    // bookkeeping below runs either way.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
        val url = alarm.optString("url").let { if (it.isBlank()) null else it }
        showNotification(ctx, id, alarm.optString("title"), alarm.optString("body"), url, null)
    }
    val rep = alarm.optLong("repeat")
    if (rep > 0) {
        // The next time is moved forward in whole periods until it is in the future.
        var at = alarm.getLong("at") + rep
        val now = System.currentTimeMillis()
        // Example: at 1000, repeat 300 and now 2000 gives 1300, then 1300 + ((2000-1300)/300 +
        // 1)*300 = 2200.
        if (at <= now) at += ((now - at) / rep + 1) * rep
        alarm.put("at", at)
        ctx.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE).edit().putString(id.toString(), alarm.toString()).apply()
        scheduleAlarm(ctx, alarm)
    } else {
        // One-shot alarms leave the store once they have fired.
        ctx.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE).edit().remove(id.toString()).apply()
    }
}

/**
 * Re-arms every stored alarm, and fires at once any alarm whose time has passed.
 */
fun rescheduleAlarms(ctx: Context) {
    val now = System.currentTimeMillis()
    for ((k, v) in ctx.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE).all) {
        // Values that are not strings or not valid JSON are skipped.
        val alarm = (v as? String)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: continue
        // Any failure for one entry, including a key that is not a number, is swallowed so the
        // rest still run.
        runCatching {
            if (alarm.getLong("at") <= now) {
                fireAlarm(ctx, k.toInt())
            } else {
                scheduleAlarm(ctx, alarm)
            }
        }
    }
}

fun loadAlarmsJson(ctx: Context): JSONArray {
    val arr = JSONArray()
    for (v in ctx.getSharedPreferences("fhta_alarms", Context.MODE_PRIVATE).all.values) {
        // Entries that fail the cast or JSON parsing are left out of the result.
        runCatching { arr.put(JSONObject(v as String)) }
    }
    return arr
}

fun getSharedCacheDir(context: Context): File {
    val dir = File(context.cacheDir, "shared")
    dir.mkdirs()
    return dir
}

/**
 * Gets the WebView provider's class loader, then calls the static createWebViewProviderFactory on
 * the glue class it holds. Reflection errors from the pre-API-28 path are wrapped in
 * RuntimeException.
 */
fun getWebViewProviderFactory(): InvocationHandler {
    val classLoader = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        WebView.getWebViewClassLoader()
    } else {
        try {
            // Before API 28 there is no public accessor, so the hidden static getFactory is
            // invoked and its result's class supplies the loader.
            val getFactoryMethod = WebView::class.java.getDeclaredMethod("getFactory")
            getFactoryMethod.isAccessible = true
            getFactoryMethod.invoke(null)
        } catch (e: NoSuchMethodException) {
            throw RuntimeException(e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }.javaClass.classLoader
    }
    // The class is loaded without being initialized; a missing class or method still throws.
    return Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader)
        .getDeclaredMethod("createWebViewProviderFactory").invoke(null) as InvocationHandler
}

/**
 * Throws for a name no feature carries. Returns true when any feature with that public name is
 * supported by the framework or by the installed WebView.
 */
fun isFeatureEnabled(name: String): Boolean {
    // Forces the feature table class to load.
    WebViewFeatureInternal.VISUAL_STATE_CALLBACK
    val matching = HashSet<ConditionallySupportedFeature>()
    // Several internal features can share one public name, so all of them are collected.
    for (feature in WebViewFeatureInternal.values()) {
        if (feature.publicFeatureName == name) {
            matching.add(feature)
        }
    }
    if (matching.isEmpty()) {
        throw RuntimeException("Unknown feature $name")
    }
    for (feature in matching) {
        val webFeature = feature as WebViewFeatureInternal
        if (webFeature.isSupportedByFramework() || webFeature.isSupportedByWebView()) {
            return true
        }
    }
    return false
}

/**
 * The expected layout is a 12-byte IV followed by the ciphertext with its 128-bit tag. The key is
 * the 32-byte SHA-256 of the prefixed package name.
 */
fun decryptConfig(packageName: String, data: ByteArray): ByteArray {
    val key = MessageDigest.getInstance("SHA-256")
        .digest("fhta-config-v1:$packageName".toByteArray(Charsets.UTF_8))
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The IV is read from the first 12 bytes of data.
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, 12))
    // The package name is bound as associated data, so the tag check fails under any other package
    // name.
    cipher.updateAAD(packageName.toByteArray(Charsets.UTF_8))
    // doFinal throws when the tag does not verify, which loadConfig turns into its next fallback.
    return cipher.doFinal(data, 12, data.size - 12)
}

/**
 * A missing asset, failed decryption or bad JSON in the encrypted asset all fall through to the
 * plain JSON asset, and then to an empty config.
 */
fun loadConfig(context: Context): ShellConfig {
    try {
        // Throwable is caught here, so errors as well as exceptions lead to the fallback.
        val raw = context.assets.open("fhta/config.bin").use { it.readStreamBytes() }
        val json = String(decryptConfig(context.packageName, raw), Charsets.UTF_8)
        return ShellConfig(JSONObject(json))
    } catch (e: Throwable) {
    }
    try {
        val json = context.assets.open("fhta/config.json").bufferedReader().use { it.readReaderText() }
        return ShellConfig(JSONObject(json))
    } catch (e: Exception) {
    }
    return ShellConfig(JSONObject())
}

fun InputStream.readStreamBytes(): ByteArray {
    // Sized from available() when that is larger, which saves buffer growth for streams that know
    // their length.
    val out = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, available()))
    copyStream(out)
    return out.toByteArray()
}

/**
 * Copies until read returns -1 and returns the byte count; neither stream is closed.
 */
fun InputStream.copyStream(dest: OutputStream): Long {
    var bytesRead = 0L
    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
    var n = read(buf)
    while (n >= 0) {
        dest.write(buf, 0, n)
        bytesRead += n.toLong()
        n = read(buf)
    }
    return bytesRead
}

/**
 * Blank or unparseable strings give default. Color.parseColor accepts #RRGGBB, #AARRGGBB and a set
 * of color names.
 */
fun parseColorOr(s: String, default: Int): Int {
    try {
        if (!s.isBlank()) {
            return Color.parseColor(s.trim())
        }
    } catch (e: IllegalArgumentException) {
    }
    return default
}

/**
 * A configured user agent as it may go into a request header: each run of control characters
 * (line breaks included) becomes one space, and surrounding spaces are trimmed.
 */
fun cleanUserAgent(userAgent: String): String =
    Regex("[\\u0000-\\u001F\\u007F]+").replace(userAgent, " ").trim()

/** The app's one notification channel (API 26 and later). */
private const val NOTIFICATION_CHANNEL_ID = "fhta_default"

/**
 * Posts a notification and returns whether notifications are enabled for the app. Returns false
 * when posting raises SecurityException.
 */
fun showNotification(
    ctx: Context,
    id: Int,
    title: String,
    body: String,
    url: String?,
    bigText: String?,
): Boolean {
    // Creating a channel that already exists does not reset the user's settings for it, so this is
    // repeated on every call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
    }
    // A tap opens MainActivity. With a url it is delivered as ACTION_VIEW with that url as data,
    // to the same explicit activity.
    val tapIntent = Intent(ctx, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    if (url != null && !url.isBlank()) {
        tapIntent.action = Intent.ACTION_VIEW
        tapIntent.data = Uri.parse(url)
    }
    // The request code is the notification id, so each id keeps its own tap target and
    // FLAG_UPDATE_CURRENT refreshes it.
    val tap = PendingIntent.getActivity(
        ctx, id, tapIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    @Suppress("DEPRECATION")
    val builder = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> Notification.Builder(ctx, NOTIFICATION_CHANNEL_ID)
        else -> Notification.Builder(ctx)
    }
    // getIdentifier returns 0 when the app has no ic_stat_notify drawable, and then the app icon
    // is used.
    val smallIcon = ctx.resources.getIdentifier("ic_stat_notify", "drawable", ctx.packageName)
        .takeIf { it != 0 }
        ?: ctx.applicationInfo.icon

    val notification = builder
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(bigText?.takeUnless { it.isBlank() } ?: body))
        .setSmallIcon(smallIcon)
        .setContentIntent(tap)
        .setAutoCancel(true)
        .build()

    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return try {
        nm.notify(id, notification)
        nm.areNotificationsEnabled()
    } catch (e: SecurityException) {
        false
    }
}

/**
 * Only the encoded file name goes into the path, so files with the same name in different
 * directories give the same Uri.
 */
fun getFileShareUri(ctx: Context, file: File): Uri =
    Uri.parse("content://${ctx.packageName}.fhta.files/${Uri.encode(file.name)}")

/**
 * Reads until read returns -1; the reader is not closed.
 */
fun Reader.readReaderText(): String {
    val buffer = StringWriter()
    val chars = CharArray(DEFAULT_BUFFER_SIZE)
    var n = read(chars)
    while (n >= 0) {
        buffer.write(chars, 0, n)
        n = read(chars)
    }
    return buffer.toString()
}
