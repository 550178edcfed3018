package w0;

import app.shell.util.ShellUtilsKt;

import kotlin.ranges.IntRange;

/** The short name the files use for createDownwardRange of app/shell/util/FhtaUtilsKt.kt, as their progression type. */
public final class a_2 {
    private a_2() {
    }

    /** first until last, as the progression the files iterate. */
    public static s0.a_2 O(int first, int last) {
        IntRange range = ShellUtilsKt.createDownwardRange(first, last);
        return new s0.a_2(range.getFirst(), range.getLast(), range.getStep());
    }
}
