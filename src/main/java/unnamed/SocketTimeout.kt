/*
 * okio AsyncTimeout for a socket: when the deadline passes it closes the socket, which aborts
 * blocked reads and writes, and timeouts surface as SocketTimeoutException keeping the original
 * cause.
 */
package unnamed

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level
import java.util.logging.Logger
import okio.AsyncTimeout

internal class SocketTimeout(private val socket: Socket) : AsyncTimeout() {
    private val logger: Logger = Logger.getLogger("okio.Okio")

    override fun newTimeoutException(cause: IOException?): IOException {
        val ioe = SocketTimeoutException("timeout")
        cause?.let { ioe.initCause(it) }
        return ioe
    }

    /**
     * Called from okio's watchdog thread; close exceptions are logged rather than thrown.
     */
    override fun timedOut() {
        try {
            socket.close()
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            // Only expected assertion errors are logged; any other is rethrown
            if (e.isAndroidGetsocknameError) {
                logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
            } else {
                throw e
            }
        }
    }
}
