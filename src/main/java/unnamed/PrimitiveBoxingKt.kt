/*
 * Inline helpers that box Boolean, Int and Long values as Java objects; Int and Long call the
 * constructors, so each call allocates a new object.
 */
package unnamed

@Suppress("NOTHING_TO_INLINE")
internal inline fun Boolean.boxBoolean(): Boolean? = java.lang.Boolean.valueOf(this)

@Suppress("NOTHING_TO_INLINE", "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "DEPRECATION")
internal inline fun Int.boxInt(): java.lang.Integer = java.lang.Integer(this)

@Suppress("NOTHING_TO_INLINE", "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "DEPRECATION")
internal inline fun Long.boxLong(): java.lang.Long = java.lang.Long(this)
