package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Continuation of a suspending body: each resume runs invokeSuspend, and unless it suspended
 * again, the intercepted form is released and the outcome goes on to the completion.
 */
abstract class BaseContinuation(val completion: Continuation<Any?>?) : Continuation<Any?> {
    protected abstract fun invokeSuspend(result: Result<Any?>): Any?

    protected open fun releaseIntercepted() {
    }

    override fun resumeWith(result: Result<Any?>) {
        // An exception from the body is caught into a failed Result and handed on to the
        // completion.
        val outcome = runCatching { invokeSuspend(result) }
        // A suspended body resumes this again later, so nothing is released or passed on yet.
        if (outcome.getOrNull() === COROUTINE_SUSPENDED) return
        releaseIntercepted()
        // Throws NullPointerException when there is no completion.
        completion!!.resumeWith(outcome)
    }
}
