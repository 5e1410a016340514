/*
 * Declares callback interface types layered over Kotlin reflection's KCallable and KFunction.
 */
package unnamed

public interface ChainedCallback<T : Any?> : kotlin.reflect.KCallable<T> {
    public interface BaseCallback<T : Any?>

    public interface ExtendedCallback<T : Any?> : BaseCallback<T>, kotlin.reflect.KFunction<T>
}
