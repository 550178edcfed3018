package app.bridge;

import kotlin.text.Regex;

public abstract class PatternHolder {
    public static final Regex linkTagPattern = new Regex("<link\\b[^>]*>");
    final static public Regex srcAttrPattern = new Regex(
            "(\\s(?:src|poster|data-src)\\s*=\\s*)([\"'])(http://[^\"'\\s>]+)\\2");
    public final static Regex hrefAttrPattern = new Regex(
            "(\\shref\\s*=\\s*)([\"'])(http://[^\"'\\s>]+)\\2");
}
