package unnamed

/**
 * Root of the CollectionsKt class chain; it declares no members of its own.
 */
internal open class CollectionsKtRoot
