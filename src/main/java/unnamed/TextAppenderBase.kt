package unnamed

/**
 * Root of the TextAppender class chain; it declares no members of its own.
 */
internal open class TextAppenderBase
