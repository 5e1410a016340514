package unnamed

/**
 * Opens the FallbackScreenBase type for subclassing inside this module.
 */
internal open class FallbackScreen : FallbackScreenBase()
