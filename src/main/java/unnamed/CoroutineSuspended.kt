package unnamed

internal open class CoroutineSuspended : IntrinsicsBase() {
    companion object {
        /**
         * The marker value meaning that a coroutine has suspended.
         */
        @JvmStatic
        fun getCOROUTINE_SUSPENDED(): Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
    }
}
