package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Marks a continuation whose intercepted form was released: it has no context and cannot resume.
 */
object ReleasedContinuation : Continuation<Any?> {
    /**
     * Reading the context always throws, so code that reaches a released continuation stops at
     * once.
     */
    override val context: CoroutineContext
        get() = throw IllegalStateException("This continuation is already complete")

    /**
     * Resuming always throws, so a second resume cannot run code again.
     */
    override fun resumeWith(result: Result<Any?>) {
        throw IllegalStateException("This continuation is already complete")
    }

    override fun toString(): String = "This continuation is already complete"
}
