package unnamed

/**
 * What a ResponseInterceptor gives in place of the response.
 */
interface InterceptResult
