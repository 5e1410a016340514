package unnamed

/**
 * Adds a Java Class object on top of TypeContainer.
 */
interface ClassProvider : TypeContainer {
    val type: Class<*>
}
