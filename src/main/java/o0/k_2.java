package o0;

import java.io.File;

import kotlin.io.FilesKt;

public final class k_2 {
    private k_2() {
    }

    /** readBytes: the whole file. */
    public static byte[] R(File file) {
        return FilesKt.readBytes(file);
    }
}
