package unnamed

/**
 * States of a SafeContinuation besides the suspension marker: no result yet, or already resumed.
 */
internal enum class CoroutineSingletons { UNDECIDED, RESUMED }
