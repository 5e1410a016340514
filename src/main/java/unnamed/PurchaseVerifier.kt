/*
 * Builds what is needed to check purchase signatures: an RSA public key parsed from
 * PublicKeyProvider's Base64 text, plus a per-install device id. verifySignature then checks
 * signed data against a signature with SHA512withRSA under that key.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import dralalio.launcher.util.SignatureInvalidException
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

object PurchaseVerifier {
    class PurchaseKeys(val publicKey: PublicKey, val deviceId: String)

    /**
     * Generates a random UUID on the first call and persists it, so later calls reuse it; the
     * result is that UUID followed by the platform ANDROID_ID.
     */
    fun getDeviceId(context: Context, preferences: SharedPreferences): String {
        var deviceId = preferences.getString("dralalio.launcher.key.srk3hJ8LmM", null)
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            preferences.edit().putString("dralalio.launcher.key.srk3hJ8LmM", deviceId).apply()
        }
        return deviceId + Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)
    }

    fun getCredentials(context: Context, sharedPreferences: SharedPreferences): PurchaseKeys {
        val base64EncodedKey = PublicKeyProvider.encodedKey().toString()
        return PurchaseKeys(parsePublicKey(base64EncodedKey),
                getDeviceId(context, sharedPreferences))
    }

    /**
     * Expects Base64 of an X.509-encoded RSA key; a bad key spec surfaces as IOException, and a
     * missing RSA provider as an unchecked RuntimeException.
     */
    private fun parsePublicKey(base64EncodedKey: String): PublicKey {
        try {
            val decoded = Base64.decode(base64EncodedKey, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(decoded)
            val kf = KeyFactory.getInstance("RSA")
            return kf.generatePublic(keySpec)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IOException("Invalid key specification: $e")
        }

    }

    /**
     * Returns false when the signature does not match; throws SignatureInvalidException when the
     * key is unusable or the signature bytes cannot be processed.
     */
    @Throws(SignatureInvalidException::class)
    fun verifySignature(publicKey: PublicKey, signedData: ByteArray, signature: ByteArray): Boolean {
        return try {
            val sig = Signature.getInstance("SHA512withRSA")
            sig.initVerify(publicKey)
            sig.update(signedData)
            sig.verify(signature)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            throw SignatureInvalidException("Invalid key specification.")
        } catch (e: SignatureException) {
            throw SignatureInvalidException("Signature exception.")
        }
    }
}
