// Stand-in types of the Sesame bridge library (see SesameFrontend.kt).
package ninja.sesame.lib.bridge.v1

import android.content.Intent
import android.net.Uri

data class ShortcutAction(val intent: Intent, val category: String)

class SesameShortcut(
    val id: String?,
    val type: String,
    val packageName: String?,
    val componentName: String?,
    val plainLabel: String,
    val iconUri: Uri?,
    val actions: Array<ShortcutAction>
)

class SearchResults(
    val queryTerm: String,
    val iter: Int,
    val shortcutResults: List<SesameShortcut>,
    val suggestions: List<SesameShortcut>
)

interface SuggestOnComplete {
    fun onComplete(results: SearchResults)
}

interface SesameInitOnComplete {
    fun onConnect()
    fun onDisconnect()
}

interface IntegrationOnComplete {
    fun onComplete(enabled: Boolean)
}
