/*
 * Gives each activity a main-thread coroutine scope; onStop cancels the scope's child jobs but
 * leaves the scope itself usable for later launches.
 */
package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext

abstract class ScopedActivity : AppCompatActivity(), CoroutineScope {
    private val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onStop() {
        coroutineContext.cancelChildren()
        super.onStop()
    }
}
