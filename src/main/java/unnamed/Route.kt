package unnamed

import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Address

/**
 * A specific route used by a connection. Each route specifies the IP address
 * and TCP port to use to establish a physical connection to the targets server
 * or its proxy.
 */
class Route(val address: Address, val proxy: Proxy, val socketAddress: InetSocketAddress) {

    /**
     * Returns true if this route tunnels HTTPS through an HTTP proxy.
     */
    fun requiresTunnel(): Boolean {
        // A tunnel is needed only when the address has an SSL socket factory and the proxy is
        // HTTP. Direct and SOCKS routes never tunnel.
        return address.sslSocketFactory != null && proxy.type() == Proxy.Type.HTTP
    }

    override fun equals(other: Any?): Boolean {
        return (other is Route
                && other.address == address
                && other.proxy == proxy
                && other.socketAddress == socketAddress)
    }

    override fun hashCode(): Int {
        // Hashes the same three fields that equals compares, so equal routes hash alike.
        return ((527 + address.hashCode()) * 31 + proxy.hashCode()
                ) * 31 + socketAddress.hashCode()
    }

    override fun toString(): String {
        return "Route{" + socketAddress + "}"
    }
}
