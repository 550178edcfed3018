package w0;

import android.content.Context;

import app.shell.util.ShellUtilsKt;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.List;

import kotlin.ranges.IntRange;

/** The short names the files use for the functions of app/shell/util/FhtaUtilsKt.kt. */
public final class a_2 {
    private a_2() {
    }

    public static List<Object> B(Object element) {
        return ShellUtilsKt.wrapSingletonList(element);
    }

    public static byte[] E(InputStream input) {
        return ShellUtilsKt.readStreamBytes(input);
    }

    public static String F(Reader reader) {
        return ShellUtilsKt.readReaderText(reader);
    }

    public static void G(Context context) {
        ShellUtilsKt.rescheduleAlarms(context);
    }

    public static String K(Context context, String fileName, String mime, byte[] bytes) {
        return ShellUtilsKt.saveFileWithFallback(context, fileName, mime, bytes);
    }

    public static File L(Context context) {
        return ShellUtilsKt.getSharedCacheDir(context);
    }

    /** first until last, as the progression the files iterate. */
    public static s0.a_2 O(int first, int last) {
        IntRange range = ShellUtilsKt.createDownwardRange(first, last);
        return new s0.a_2(range.getFirst(), range.getLast(), range.getStep());
    }

    public static String e(String fileName, String mime) {
        return ShellUtilsKt.sanitizeFileName(fileName, mime);
    }

    public static void g(Closeable closeable, Throwable throwable) {
        ShellUtilsKt.closeSuppressed(closeable, throwable);
    }

    public static long j(long value, long minimumValue, long maximumValue) {
        return ShellUtilsKt.coerceInLong(value, minimumValue, maximumValue);
    }

    public static i.j_2 v(j.a_2 error) {
        return ShellUtilsKt.createTaskWithError(error);
    }

    public static i.j_2 w(j.b_2 result) {
        return ShellUtilsKt.createTaskWithResult(result);
    }
}
