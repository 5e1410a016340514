/*
 * Declaration container that also exposes a Java Class through type.
 */
package unnamed

interface ClassProvider : kotlin.reflect.KDeclarationContainer {
    val type: Class<*>
}
