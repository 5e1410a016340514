package unnamed

import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

/**
 * The runtime the app runs on; it supplies the certificate checker, here the chain cleaner of
 * OkHttp's own platform.
 */
open class Platform {
    open fun createCertificateChecker(trustManager: X509TrustManager): CertificateChecker = object : CertificateChecker() {
        // Built once per checker, from the trust manager it was given.
        private val cleaner = okhttp3.internal.platform.Platform.get().buildCertificateChainCleaner(trustManager)

        override fun check(chain: List<Certificate>, hostname: String): List<Certificate> = cleaner.clean(chain, hostname)
    }

    companion object {
        /**
         * get always returns this one instance.
         */
        private val platform = Platform()

        fun get(): Platform = platform
    }
}
