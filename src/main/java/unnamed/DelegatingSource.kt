package unnamed

/**
 * Forwards close and e() to the wrapped fb0; subclasses override the rest.
 */
abstract class DelegatingSource(val delegate: fb0) : fb0 {
    override fun close() {
        delegate.close()
    }

    override fun e(): gb0 {
        return delegate.e()
    }


    override fun toString(): String {
        return javaClass.simpleName + "(" + delegate + ")"
    }
}
