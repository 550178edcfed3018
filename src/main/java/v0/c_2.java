package v0;

import java.util.Iterator;

import kotlin.text.StringsKt;

/** The lines of a text, one by one (lineSequence: \n, \r\n and \r all end a line). */
public final class c_2 implements Iterator<String> {
    private final Iterator<String> lines;

    public c_2(CharSequence text) {
        this.lines = StringsKt.lineSequence(text).iterator();
    }

    @Override
    public boolean hasNext() {
        return lines.hasNext();
    }

    @Override
    public String next() {
        return lines.next();
    }
}
