/*
 * Holds the parts of one web response: status code, reason text, headers, MIME type, text encoding
 * and body stream. Only the MIME type is checked for null; the other values are stored as given.
 */
package app.bridge;

import java.io.InputStream;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class WebResponse {
    public final int status;
    public final String reason;
    public final LinkedHashMap headers;
    public final String mimeType;
    public final String encoding;
    public final InputStream body;

    public WebResponse(int status, String reason, LinkedHashMap headers, String mime, String encoding, InputStream body) {
        Intrinsics.checkNotNullParameter(mime, "mime");
        this.status = status;
        this.reason = reason;
        this.headers = headers;
        this.mimeType = mime;
        this.encoding = encoding;
        this.body = body;
    }
}
