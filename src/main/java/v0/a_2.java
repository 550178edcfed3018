package v0;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** The charsets the files use (kotlin.text.Charsets). */
public final class a_2 {
    public static final Charset a = Charsets.UTF_8;
    public static final Charset b = Charsets.UTF_16;
    public static final Charset e = Charsets.US_ASCII;

    private a_2() {
    }
}
