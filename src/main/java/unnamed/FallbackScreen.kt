package unnamed

/**
 * Opens the FallbackScreenBase type for subclassing inside this file.
 */
private open class FallbackScreen : FallbackScreenBase()
