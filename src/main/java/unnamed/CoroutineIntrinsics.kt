package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Java-facing helpers for coroutines whose continuations are ValueProviders.
 */
internal object CoroutineIntrinsics {
    /**
     * No interceptor wraps a ValueProvider, so it is returned as it is.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> intercepted(continuation: ValueProvider<in T>): ValueProvider<T> = continuation as ValueProvider<T>

    /**
     * The returned provider runs block with receiver and completion once it is given a value; a
     * result other than the suspension marker goes on to completion.
     */
    @JvmStatic
    fun <R, T> createCoroutine(block: Function2<in R, in ValueProvider<in T>, *>, receiver: R, completion: ValueProvider<in T>): ValueProvider<Unit> =
        object : ValueProvider<Unit> {
            override val source get() = completion.source

            override fun setValue(value: Any?) {
                // The value passed in is ignored. Each setValue call runs block again.
                val result = block(receiver, completion)
                // This is an identity check against the singleton marker. A suspended block
                // resumes completion itself later.
                if (result !== COROUTINE_SUSPENDED) completion.setValue(result)
            }
        }
}
