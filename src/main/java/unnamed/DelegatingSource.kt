package unnamed

/**
 * Forwards close and timeout() to the wrapped Source; subclasses override the rest.
 */
abstract class DelegatingSource(val delegate: Source) : Source {
    override fun close() {
        delegate.close()
    }

    override fun timeout(): okio.Timeout {
        return delegate.timeout()
    }


    override fun toString(): String {
        return javaClass.simpleName + "(" + delegate + ")"
    }
}
