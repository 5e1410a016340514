/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed(Throwable)
 * through reflection, and does nothing when that method is not found.
 */
package unnamed

import java.lang.reflect.Method

open class ThrowableSuppressor {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressMethodHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Because this is a nested object, the method lookup runs only once, on first use.
     */
    private object SuppressMethodHolder {
        val addSuppressedMethod: Method? =
            Throwable::class.java.methods.find { method ->
                method.name == "addSuppressed" && method.parameterTypes.singleOrNull() == Throwable::class.java
            }
    }
}
