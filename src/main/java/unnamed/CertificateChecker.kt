/*
 * Checks a certificate chain against a hostname and throws SSLPeerUnverifiedException when the
 * chain fails. The companion asks the current Platform for the concrete checker bound to a trust
 * manager.
 */
package unnamed

import java.security.cert.Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

abstract class CertificateChecker {
    companion object Companion {
        fun buildCertificateChecker(trustManager: X509TrustManager): CertificateChecker {
            return Platform.get().createCertificateChecker(trustManager)
        }
    }

    @Throws(SSLPeerUnverifiedException::class)
    abstract fun check(chain: List<Certificate>, hostname: String): List<Certificate>

}
