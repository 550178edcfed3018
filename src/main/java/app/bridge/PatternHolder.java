package app.bridge;

import text.TextPattern;

public abstract class PatternHolder {
    public static final TextPattern linkTagPattern = new TextPattern("<link\\b[^>]*>", 0);
    final static public TextPattern srcAttrPattern = new TextPattern(
            "(\\s(?:src|poster|data-src)\\s*=\\s*)([\"'])(http://[^\"'\\s>]+)\\2", 0);
    public final static TextPattern hrefAttrPattern = new TextPattern(
            "(\\shref\\s*=\\s*)([\"'])(http://[^\"'\\s>]+)\\2", 0);
}
