/*
 * Static helpers that pass each call straight through, to the inherited CoroutineSuspended
 * accessor or to CoroutineIntrinsics, and return that result unchanged.
 */
package unnamed;

/** Facilitates Java coroutine support. */
public final class CoroutineSupport extends CoroutineSuspended {
    public static Object getCoroutineSuspended() {
        return CoroutineSuspended.getCOROUTINE_SUSPENDED();
    }

    public static <T> ValueProvider<T> intercepted(ValueProvider<? super T> continuation) {
        return CoroutineIntrinsics.intercepted(continuation);
    }

    /**
     * Hands the block, the receiver it runs with and the completion to CoroutineIntrinsics and
     * returns its ValueProvider<Unit> as is.
     */
    public static <R, T> ValueProvider<kotlin.Unit> createCoroutine(
            Function2<? super R, ? super ValueProvider<? super T>, ? extends Object> block,
            R receiver, ValueProvider<? super T> completion) {
        return CoroutineIntrinsics.createCoroutine(block, receiver, completion);
    }
}
