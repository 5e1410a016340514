package unnamed

/**
 * One frame in a chain of callers, walked upward; the chain ends at a null caller.
 */
interface CallerStackFrame {
    /**
     * Returns the caller of this frame
     */
    fun getCallerFrame(): CallerStackFrame?

    /**
     * Returns the stack trace element
     */
    fun getStackTraceElement(): StackTraceElement?

}
