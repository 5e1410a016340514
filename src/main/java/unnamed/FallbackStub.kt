/*
 * Supplies an open internal subclass of FallbackScreen that adds nothing.
 */
package unnamed

internal open class FallbackStub : FallbackScreen()
