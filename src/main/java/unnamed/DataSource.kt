/*
 * A generic interface built only from Kotlin reflection interfaces, with no members of its own.
 */
package unnamed

interface DataSource<T> : kotlin.reflect.KDeclarationContainer, kotlin.reflect.KAnnotatedElement, kotlin.reflect.KClassifier
