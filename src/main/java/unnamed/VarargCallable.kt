/*
 * Invokes an annotated element with any arguments, returning a result of type R.
 */
package unnamed

public interface VarargCallable<R> : kotlin.reflect.KAnnotatedElement {

    public fun call(vararg args: Any?): R

}
