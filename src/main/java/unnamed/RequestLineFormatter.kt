package unnamed

import java.net.Proxy
import okhttp3.HttpUrl
import okhttp3.Request

object RequestLineFormatter {
    /**
     * Returns the path of [url], with its query appended after a `?` when there is one.
     */
    fun getRequestTarget(url: HttpUrl): String {
        val target = url.encodedPath
        val query = url.encodedQuery
        // A null query adds no '?', but an empty non-null query still does. For example, path /a
        // with query b=1 gives /a?b=1.
        return if (query != null) "$target?$query" else target
    }

    /** Builds the HTTP/1.1 request line; the full URL is written when [usesHttpProxy] holds. */
    fun buildRequestLine(request: Request, proxyType: Proxy.Type): String {
        val sb = StringBuilder()
        sb.append(request.method)
        sb.append(' ')
        if (usesHttpProxy(request, proxyType)) {
            sb.append(request.url)
        } else {
            sb.append(getRequestTarget(request.url))
        }
        sb.append(" HTTP/1.1")
        return sb.toString()
    }

    private fun usesHttpProxy(request: Request, proxyType: Proxy.Type): Boolean {
        // The full URL is written only through an HTTP proxy and only when request.isHttps is false.
        // All other cases use the path and query.
        return !request.isHttps && proxyType == Proxy.Type.HTTP
    }
}
