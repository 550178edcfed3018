/*
 * Adapts a Matcher that already sits on a match into a MatchResult, reading range, values and
 * groups live from that Matcher. The Matcher must therefore not be advanced after it is wrapped.
 */
package app.shell.util

import java.util.regex.Matcher

/**
 * The match a [Matcher] stands on, as a [MatchResult]: what Regex.find gives, for code that runs
 * the Matcher itself. The stdlib keeps its own class for this private. A group that took part in
 * no match gives "" in [groupValues] and null in [groups].
 */
class MatcherMatchResult(private val matcher: Matcher, private val input: CharSequence) : MatchResult {
    override val range: IntRange
        get() = matcher.start() until matcher.end()

    override val value: String
        get() = matcher.group()

    /**
     * Both views have groupCount plus one entries, with index 0 being the whole match.
     */
    override val groupValues: List<String> = object : AbstractList<String>() {
        override val size: Int
            get() = matcher.groupCount() + 1

        override fun get(index: Int): String = matcher.group(index) ?: ""
    }

    override val groups: MatchGroupCollection = object : MatchGroupCollection, AbstractCollection<MatchGroup?>() {
        override val size: Int
            get() = matcher.groupCount() + 1

        override fun iterator(): Iterator<MatchGroup?> = (0 until size).asSequence().map { this[it] }.iterator()

        override fun get(index: Int): MatchGroup? =
            matcher.group(index)?.let { MatchGroup(it, matcher.start(index) until matcher.end(index)) }
    }

    /** The next match in the same input; after an empty match the search starts one further on. */
    override fun next(): MatchResult? {
        // For example, an empty match at 5 resumes at 6 so the same empty match is not found
        // forever, while a match over 2..4 resumes at 5.
        val nextIndex = matcher.end() + if (matcher.end() == matcher.start()) 1 else 0
        // An index past the end of the input means there are no more matches, and find(int) would
        // throw for it.
        if (nextIndex > input.length) {
            return null
        }
        // A fresh Matcher leaves this result's Matcher unchanged, so earlier results keep their
        // values.
        val nextMatcher = matcher.pattern().matcher(input)
        return if (nextMatcher.find(nextIndex)) MatcherMatchResult(nextMatcher, input) else null
    }
}
