/*
 * LiveData that hands a value set through setPendingValue to observers once, then clears it to
 * null. The pending flag, reset by compareAndSet, lets only the first wrapped observer receive
 * each value.
 */
package dralalio.launcher.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

open class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasObservers()) {
            Timber.d("Multiple observers registered but only one will be notified of changes.")
        }

        // Observe the internal MutableLiveData
        super.observe(owner, Observer<T> {
            if (pending.compareAndSet(true, false)) {
                if (it != null) {
                    observer.onChanged(it)
                }
                // Clearing dispatches null again, but pending is already false, so that dispatch
                // is ignored.
                setValue(null)
            }
        })
    }

    open fun setPendingValue(value: T) {
        pending.set(true)
        setValue(value)
    }
}
