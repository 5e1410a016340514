package unnamed

/**
 * Root of the ScreenStub class chain; it declares no members of its own.
 */
open class ScreenStubBase
