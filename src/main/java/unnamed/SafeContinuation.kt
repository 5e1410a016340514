/*
 * Lets a suspending call finish at once or suspend and be resumed later, with the outcome
 * delivered once. The field e moves from UNDECIDED either to the value (resumed before getOrThrow)
 * or to COROUTINE_SUSPENDED (getOrThrow first), and then to RESUMED. getOrThrow and resumeWith
 * race through compare-and-set on that field, so the winner decides whether the value is returned
 * directly or goes to the delegate.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

internal class SafeContinuation<T> (
    private val delegate: Continuation<T>,
    @Volatile private var e: Any?
) : Continuation<T> by delegate, CoroutineStackFrame {

    constructor(delegate: Continuation<T>) : this(delegate, CoroutineSingletons.UNDECIDED)

    val getOrThrow: Any?
        get() {
            var result = this.e
            if (result === CoroutineSingletons.UNDECIDED) {
                // Winning means the caller suspends; losing means resumeWith stored a value
                // meanwhile, so it is re-read.
                if (stateUpdater.compareAndSet(this, CoroutineSingletons.UNDECIDED, COROUTINE_SUSPENDED)) {
                    return COROUTINE_SUSPENDED
                }
                result = this.e
            }

            return when {
                result === CoroutineSingletons.RESUMED -> COROUTINE_SUSPENDED
                // A Result.failure is not returned; its exception is thrown to the caller.
                result is Result<*> && result.isFailure -> throw result.exceptionOrNull()!!
                else -> result
            }
        }

    override val callerFrame: CoroutineStackFrame?
        get() = delegate as? CoroutineStackFrame

    override fun getStackTraceElement(): StackTraceElement? {
        return null
    }

    override fun toString(): String {
        return "SafeContinuation for $delegate"
    }

    override val context: CoroutineContext
        get() = delegate.context

    override fun resumeWith(value: Result<T>) {
        // Loops only when a compare-and-set loses to a concurrent change; a second resume throws.
        while (true) {
            val result = this.e
            when {
                result === CoroutineSingletons.UNDECIDED -> {
                    if (stateUpdater.compareAndSet(this, CoroutineSingletons.UNDECIDED, value)) return
                }

                result === COROUTINE_SUSPENDED -> {
                    // A late resume marks RESUMED before forwarding, so the value reaches the
                    // delegate once.
                    if (stateUpdater.compareAndSet(this, COROUTINE_SUSPENDED, CoroutineSingletons.RESUMED)) {
                        delegate.resumeWith(value)
                        return
                    }
                }

                else -> throw IllegalStateException("Already resumed")
            }
        }
    }

    companion object {
        /**
         * Field updaters need e to be volatile, as declared.
         */
        @Suppress("UNCHECKED_CAST")
        private val stateUpdater = AtomicReferenceFieldUpdater.newUpdater(SafeContinuation::class.java, Any::class.java, "e") as AtomicReferenceFieldUpdater<SafeContinuation<*>, Any?>
    }
}
