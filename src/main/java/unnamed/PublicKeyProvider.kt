package unnamed

/**
 * The backend's public key for purchase tokens. No key ships in this tree, so a signature check
 * against it fails rather than passes.
 */
object PublicKeyProvider {
    fun encodedKey(): CharSequence = ""
}
