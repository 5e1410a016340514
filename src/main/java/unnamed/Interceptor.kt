package unnamed

/**
 * As a fun interface, it can be implemented by a lambda supplying intercept.
 */
fun interface Interceptor {

    fun intercept(chain: Chain): Response

    interface Chain {

        fun request(): Request

        fun proceed(request: Request): Response

        fun a(): Int

        fun b(): Int

        fun c(): Int

    }

    companion object
}
