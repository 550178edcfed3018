package v0;

import java.util.AbstractList;
import java.util.regex.Matcher;

/**
 * A match's group values (kotlin.text.MatchResult.groupValues): index 0 is the whole match, and
 * a group that took part in no match gives "".
 */
public final class d_2 extends AbstractList<String> {
    private final Matcher matcher;

    public d_2(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public String get(int index) {
        String value = matcher.group(index);
        return value != null ? value : "";
    }

    @Override
    public int size() {
        return matcher.groupCount() + 1;
    }
}
