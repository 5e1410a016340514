/*
 * An abstract base that exposes a timestamp in milliseconds to subclasses.
 */
package unnamed

abstract class TimedValue {
    abstract val timeMillis: Long
}
