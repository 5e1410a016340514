package unnamed

/**
 * Looks at a request and the server's response, and may give a result in place of the response.
 */
interface ResponseInterceptor {
    /**
     * request is nullable, so implementations must handle a response without request info.
     */
    fun intercept(request: RequestInfo?, response: ServerResponse): InterceptResult?
}
