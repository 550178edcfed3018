package k0

/** FhtaUtilsKt's name for the runCatching failure box. */
typealias Failure = b_2
