package unnamed

/**
 * The chain that runs a call's interceptors, carrying the exchange that talks to the server.
 */
interface RealInterceptorChain : Interceptor.Chain {
    /**
     * The exchange of the call this chain runs, shared by every interceptor in it.
     */
    fun exchange(): Exchange
}
