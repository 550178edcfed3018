/*
 * Callbacks for Regex.replace that hand each match to ContentMapper and return the rewritten
 * string.
 */
package app.bridge

/**
 * The http:// rewriting of local pages (httpProxy): URLs in src, poster and data-src attributes,
 * and in the href of <link> tags, are sent through /__fhta_proxy. The patterns are PatternHolder's,
 * the rewrites ContentMapper's (kind 3 for an attribute, kind 4 for a tag).
 */
object UrlPatterns {
    /**
     * A new ContentMapper is made per match, with its kind picking attribute or tag handling.
     */
    fun rewriteAttribute(match: MatchResult): CharSequence = ContentMapper(3).invoke(match) as String

    fun rewriteLink(tag: MatchResult): CharSequence = ContentMapper(4).invoke(tag) as String
}
