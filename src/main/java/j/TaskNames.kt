package j

/** FhtaUtilsKt's names: a task's error, and its result (none for a task that only finishes). */
typealias TaskError = a_2
typealias TaskResult = b_2?
