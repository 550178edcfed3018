/*
 * Performs outbound HTTP requests on behalf of a web page and shapes the replies for a WebView or
 * a JSON caller. fetch runs one request per loop pass and follows redirects by hand, so every hop
 * gets the scheme check and, unless private networks are allowed, the address check. It then
 * decompresses the body, splits the content type and rebuilds the response headers with permissive
 * CORS values. handleJsonRequest turns a JSON request into a fetch call, reads the body under a
 * size cap and returns it as text or base64. errorResponse builds plain-text failures that carry
 * the same CORS headers.
 */
package app.bridge

import android.util.Base64
import android.webkit.WebResourceResponse
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import java.util.regex.Pattern

object HttpFetcher {
    /**
     * Lowercase names dropped from upstream response headers: encoding and length no longer hold
     * once the body is decompressed, and the upstream access-control values give way to
     * corsHeaders.
     */
    @JvmField val hopByHopHeaders = setOf("transfer-encoding", "connection", "keep-alive", "content-encoding", "content-length", "access-control-allow-origin", "access-control-allow-credentials", "access-control-allow-headers", "access-control-allow-methods")

    @JvmField val corsHeaders = mapOf(
        "Access-Control-Allow-Origin" to "*",
        "Access-Control-Allow-Methods" to "GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS",
        "Access-Control-Allow-Headers" to "*",
        "Access-Control-Expose-Headers" to "*",
    )

    /**
     * Any code other than 400 or 403 gets the reason "Bad Gateway", e.g. 500 as well as 502.
     */
    @JvmStatic fun errorResponse(msg: String, code: Int): WebResourceResponse = WebResourceResponse(
        "text/plain", "utf-8", code, when (code) {
            400 -> "Bad Request"
            403 -> "Forbidden"
            else -> "Bad Gateway"
        }, corsHeaders, ByteArrayInputStream(msg.toByteArray())
    )

    @JvmStatic fun fetch(urlStr: String, methodStr: String, headers: Map<String, String>, body: ByteArray?, ua: String?, timeout: Int, allowPrivateNetwork: Boolean): WebResponse {
        var currentUrl = URL(urlStr)
        var currentMethod = methodStr.uppercase()
        val currentHeaders = headers.toMutableMap()
        var currentBody = body
        var redirectCount = 0

        // Each pass sends exactly one request and returns on the first non-redirect status; once
        // five redirects have been followed, a sixth 3xx is returned as is.
        while (true) {
            when (currentUrl.protocol) {
                "http", "https" -> {}
                else -> throw SecurityException("unsupported scheme")
            }
            var target = currentUrl
            if (!allowPrivateNetwork) {
                // Every resolved address is checked, and a single private one rejects the whole
                // request.
                val addresses = InetAddress.getAllByName(currentUrl.host ?: throw SecurityException("no host"))
                // Also rejects IPv6 unique local addresses (fc00::/7)
                for (address in addresses) if (address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress || address.isAnyLocalAddress || address.address.let { it.size == 16 && (it[0].toInt() and 0xfe) == 0xfc }) throw SecurityException("private address blocked")
                // Plain http connects to the address just checked, so no second lookup can lead elsewhere;
                // https stays on the name, whose certificate the connection must match.
                if (currentUrl.protocol == "http") target = URL("http", addresses[0].hostAddress, currentUrl.port, currentUrl.file)
            }
            val conn = (target.openConnection() as HttpURLConnection)
            // Redirects must come back to this loop so the next hop is checked too.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.requestMethod = currentMethod
            for ((k, v) in currentHeaders) {
                // Host, Origin and Referer from the page are never forwarded; Accept-Encoding is
                // replaced below so the decoder matches; Content-Length is left to the connection.
                if (k.lowercase() !in setOf("host", "origin", "referer", "accept-encoding", "content-length")) {
                    conn.setRequestProperty(k, v)
                }
            }
            if (target !== currentUrl) conn.setRequestProperty("Host", if (currentUrl.port == -1) currentUrl.host else "${currentUrl.host}:${currentUrl.port}")
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate")
            if (!ua.isNullOrBlank()) {
                conn.setRequestProperty("User-Agent", ua)
            }
            currentBody?.let {
                // A body given with GET or HEAD is silently dropped.
                if (currentMethod !in setOf("GET", "HEAD")) {
                    conn.doOutput = true
                    conn.outputStream.use { os -> os.write(it) }
                }
            }
            val statusCode = conn.responseCode
            if (statusCode in 300..399 && redirectCount < 5) {
                val location = conn.getHeaderField("Location")
                if (location != null) {
                    val nextUrl = URL(currentUrl, location)
                    if (!nextUrl.host.equals(currentUrl.host, ignoreCase = true)) {
                        // On a cross-host hop, any header whose name begins with "cookie" or
                        // "authorization" is removed; this also matches names that only share the
                        // prefix.
                        currentHeaders.keys.removeIf { it.startsWith("cookie", true) || it.startsWith("authorization", true) }
                    }
                    // 301, 302 and 303 become a body-less GET without Content-Type; 307 and 308
                    // keep the method and body, and HEAD stays HEAD.
                    if (statusCode in setOf(301, 302, 303) && currentMethod != "HEAD") {
                        currentMethod = "GET"
                        currentBody = null
                        currentHeaders.keys.removeIf { it.lowercase() == "content-type" }
                    }
                    currentUrl = nextUrl
                    redirectCount++
                    conn.disconnect()
                    continue
                }
            }

            // Error statuses read errorStream, which can be null, so an empty stream stands in.
            var inputStream: InputStream? = if (statusCode >= 400) conn.errorStream else conn.inputStream
            if (inputStream == null) inputStream = ByteArrayInputStream(ByteArray(0))
            // Only the two encodings asked for in Accept-Encoding are decoded; anything else
            // passes through raw.
            when (conn.contentEncoding?.lowercase()) {
                "gzip" -> inputStream = GZIPInputStream(inputStream)
                "deflate" -> inputStream = InflaterInputStream(inputStream)
            }

            val contentTypeRaw = conn.contentType ?: "application/octet-stream"
            val mimeType = contentTypeRaw.substringBefore(';').trim()
            // For "text/html; charset=\"ISO-8859-1\"" the MIME type is "text/html" and the
            // encoding is ISO-8859-1 once the quotes are trimmed.
            val encodingMatch = Pattern.compile("charset=([^;]+)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(contentTypeRaw)
            val encoding = if (encodingMatch.find()) encodingMatch.group(1)?.trim()?.trim('"') else null
            val responseHeaders = LinkedHashMap<String, String>()
            // The null key carrying the status line is skipped, and repeated headers are joined
            // with ", ".
            conn.headerFields.forEach { (k, v) -> k?.let { if (k.lowercase() !in hopByHopHeaders && v.isNotEmpty()) responseHeaders[k] = v.joinToString(", ") } }
            // Added last so the CORS values override any upstream header of the same name.
            responseHeaders.putAll(corsHeaders)

            // The caller owns the stream and must close it.
            return WebResponse(statusCode, conn.responseMessage ?: "OK", responseHeaders, mimeType, encoding, inputStream)
        }
    }

    fun handleJsonRequest(json: String, ua: String?, allowPrivateNetwork: Boolean): JSONObject {
        val req = JSONObject(json)
        val headersMap = mutableMapOf<String, String>()
        req.optJSONObject("headers")?.let { h -> h.keys().forEach { headersMap[it] = h.optString(it) } }
        // bodyBase64 wins when both body fields are present.
        val body = if (req.has("bodyBase64")) Base64.decode(req.getString("bodyBase64"), Base64.DEFAULT) else if (req.has("body")) req.getString("body").toByteArray() else null
        val res = fetch(req.getString("url"), req.optString("method", "GET"), headersMap, body, ua, req.optInt("timeout", 20000), allowPrivateNetwork)
        val status = res.status
        val mimeType = res.mimeType

        // use closes the stream even when the 32 MiB cap throws.
        val responseBytes = res.body.use { readLimited(it, 32 * 1024 * 1024) }

        val result = JSONObject()
            .put("status", status)
            .put("ok", status in 200..299)
            .put("headers", JSONObject(res.headers))
            .put("type", mimeType)

        // "application/json" returns a text body, while "image/png", or any type when binary is
        // true, returns bodyBase64.
        if (!(mimeType.startsWith("text/") || mimeType.contains("json") || mimeType.contains("xml") || mimeType.contains("javascript")) || req.optBoolean("binary")) {
            result.put("bodyBase64", Base64.encodeToString(responseBytes, Base64.NO_WRAP))
        } else {
            // An unknown or malformed charset name falls back to UTF-8.
            result.put("body", String(responseBytes, runCatching { Charset.forName(res.encoding ?: "UTF-8") }.getOrDefault(Charsets.UTF_8)))
        }
        return result
    }

    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // Exactly limit bytes are accepted; one byte more throws before that chunk is kept.
            if (total > limit) throw IllegalArgumentException("Response too large")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
