package unnamed

/**
 * Interceptor that always answers with null.
 */
class NullResponseInterceptor internal constructor() : ResponseInterceptor {
    /**
     * Every request returns null regardless of input.
     */
    override fun intercept(request: RequestInfo?, response: ServerResponse): InterceptResult? {
        return null
    }
}
