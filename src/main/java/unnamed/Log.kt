package unnamed

import timber.log.Timber

/**
 * The app's own log calls that Timber has no form for. They go to the trees planted with
 * Timber.plant; a release build plants none, so nothing is written there.
 */
object Log {

    /**
     * JvmStatic lets Java call Log.debug directly; the args fill the message's format specifiers.
     */
    @JvmStatic
    fun debug(message: String, vararg args: Any?) = Timber.d(message, *args)

    @JvmStatic
    fun log(message: String, vararg args: Any?) = Timber.v(message, *args)

    @JvmStatic
    fun warn(throwable: Throwable) = Timber.w(throwable)

    @JvmStatic
    fun error(throwable: Throwable) = Timber.e(throwable)

    @JvmStatic
    fun error(message: String) = Timber.e(message)
}
