/*
 * Starts a suspending function with a receiver as a coroutine that honours cancellation before its
 * first step runs.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

@OptIn(InternalCoroutinesApi::class)
fun <R, T> (suspend (R) -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>) {
    try {
        // Creates the coroutine without interception, wraps it in the context's dispatcher, then
        // resumes it with Unit to start it.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        // Failures while starting are delivered to the completion instead of being thrown
        completion.resumeWith(Result.failure(e))
    }
}
