package unnamed

/**
 * The server's response that a ResponseInterceptor is shown.
 */
interface ServerResponse
