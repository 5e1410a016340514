package unnamed

/**
 * Marks the continuation of a suspending lambda as a suspend function.
 */
interface SuspendFunctionMarker
