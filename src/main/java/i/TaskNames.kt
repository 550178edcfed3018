package i

/** FhtaUtilsKt's name for a task. */
typealias TaskCompletionSource = j_2
