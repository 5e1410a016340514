package unnamed

/**
 * Whether a task runs without blocking or probably blocks its thread.
 */
enum class BlockingMode { NON_BLOCKING, PROBABLY_BLOCKING }
