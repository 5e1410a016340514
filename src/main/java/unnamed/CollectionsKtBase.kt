/*
 * Declares an open internal class adding nothing to CollectionsKtRoot.
 */
package unnamed

internal open class CollectionsKtBase : CollectionsKtRoot()
