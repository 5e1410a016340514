package unnamed

/**
 * The request that a ResponseInterceptor is shown.
 */
interface RequestInfo
