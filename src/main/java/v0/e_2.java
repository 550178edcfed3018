package v0;

import java.util.regex.Matcher;

/** One match (kotlin.text.MatchResult): a is the matcher standing on it, a() its group values. */
public final class e_2 {
    public final Matcher a;
    public final CharSequence input;

    public e_2(Matcher matcher, CharSequence input) {
        this.a = matcher;
        this.input = input;
    }

    public final d_2 a() {
        return new d_2(a);
    }
}
