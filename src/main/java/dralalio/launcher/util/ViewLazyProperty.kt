/*
 * Lazy view lookup that finds the id under the root from getRoot on first access and caches the
 * result.
 */
package dralalio.launcher.util

import android.view.View

class ViewLazyProperty<V : View>(private val getRoot: () -> View, private val id: Int) :
    Lazy<V> {

    private var cached: V? = null

    override val value: V
        get() = cached ?: getRoot().findViewById<V>(id).also { cached = it }

    override fun isInitialized() = cached != null
}
