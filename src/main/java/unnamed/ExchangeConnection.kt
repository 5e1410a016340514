package unnamed

import okhttp3.Handshake

/**
 * The connection an exchange runs over: whether it carries several exchanges at once, and its
 * TLS handshake (null without TLS).
 */
interface ExchangeConnection {
    /**
     * When true, several exchanges may share this connection at once.
     */
    val isMultiplexed: Boolean

    fun handshake(): Handshake?
}
