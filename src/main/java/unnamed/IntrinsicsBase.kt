package unnamed

/**
 * Base of the Java-facing coroutine intrinsics; it declares no members of its own.
 */
internal open class IntrinsicsBase
