package text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;
import v0.e_2;

/** A regular expression (kotlin.text.Regex) built from a pattern and java.util.regex flags. */
public class TextPattern {
    public final Pattern nativePattern;

    public TextPattern(String pattern, int flags) {
        this.nativePattern = Pattern.compile(pattern, flags);
    }

    /** Regex.replace(input, transform): each match is replaced by what transform returns for it. */
    public final String replace(CharSequence input, Function1<? super e_2, ? extends CharSequence> transform) {
        Matcher matcher = nativePattern.matcher(input);
        if (!matcher.find()) {
            return input.toString();
        }
        StringBuilder out = new StringBuilder(input.length());
        int last = 0;
        do {
            out.append(input, last, matcher.start());
            out.append(transform.invoke(new e_2(matcher, input)));
            last = matcher.end();
        } while (matcher.find());
        out.append(input, last, input.length());
        return out.toString();
    }

    @Override
    public String toString() {
        return nativePattern.toString();
    }
}
