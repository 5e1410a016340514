/*
 * Declares one operation mapping a given string to another string.
 */
package unnamed

interface StringResolver {
    fun resolve(value: String): String
}
