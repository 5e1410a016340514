package unnamed

/**
 * Root of the FallbackScreen class chain; it declares no members of its own.
 */
internal open class FallbackScreenBase
