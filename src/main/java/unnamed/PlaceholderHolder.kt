/*
 * Open class with no members of its own, which subclasses may extend.
 */
package unnamed

open class PlaceholderHolder
