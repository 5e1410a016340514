/*
 * Base continuation whose interceptor-wrapped form is built lazily on the first intercepted() call
 * and kept until releaseIntercepted() hands it back.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Continuation that caches its intercepted form and releases it when it is done.
 */
abstract class ContinuationWrapper(continuation: Continuation<Any?>?, private val contextValue: CoroutineContext?) : BaseContinuation(continuation) {

    @Transient
    private var cachedIntercepted: Continuation<Any?>? = null

    /**
     * Takes the context from the wrapped continuation, and the context getter requires that value
     * to be non-null.
     */
    constructor(continuation: Continuation<Any?>?) : this(continuation, continuation?.context)

    override val context: CoroutineContext
        get() = contextValue!!

    override fun releaseIntercepted() {
        val intercepted = cachedIntercepted
        // Nothing is released if interception never happened or if the interceptor returned this
        // continuation itself.
        if (intercepted != null && intercepted !== this) {
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(intercepted)
        }
        // After release the sentinel fills the cache, so a later intercepted() returns
        // ReleasedContinuation rather than asking the interceptor again.
        cachedIntercepted = ReleasedContinuation
    }

    /**
     * With no interceptor in the context, the continuation caches and returns itself.
     */
    fun intercepted(): Continuation<Any?> =
        cachedIntercepted
            ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this)
                .also { cachedIntercepted = it }
}
