package text;

/** A regular expression (kotlin.text.Regex) built from a pattern and java.util.regex flags. */
public class TextPattern extends v0.f_2 {
    public TextPattern(String pattern, int flags) {
        super(pattern, flags);
    }
}
